package dalveza.esp.dto;

import java.io.Serializable;

/**
 * A named value passed between the admin tool and the server.
 */
public class Attribute implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public Attribute() {
	}

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
