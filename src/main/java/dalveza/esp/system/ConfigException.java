package dalveza.esp.system;

/**
 * A server settings file could not be read or written.
 */
public class ConfigException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
