package dalveza.esp.license;

import java.io.Serializable;

/**
 * An installed licence: its serial number and what it grants.
 */
public class License implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String serialNumber;
	private final String description;

	public License(String serialNumber, String description) {
		this.serialNumber = serialNumber;
		this.description = description;
	}

	@Override
	public String toString() {
		return serialNumber + " " + description;
	}
}
