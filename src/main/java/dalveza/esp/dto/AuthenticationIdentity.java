package dalveza.esp.dto;

import java.io.Serializable;

/**
 * An identity the server authenticates with, given as attributes.
 */
public class AuthenticationIdentity implements Serializable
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
