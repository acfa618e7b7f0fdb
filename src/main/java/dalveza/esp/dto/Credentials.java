package dalveza.esp.dto;

import java.io.Serializable;

/**
 * The attributes that identify a user to the server: name, group, password hash and login ID.
 */
public class Credentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Attribute[] attributes;

	public Attribute[] getAttributes() {
		return attributes;
	}

	public void setAttributes(Attribute[] attributes) {
		this.attributes = attributes;
	}
}
