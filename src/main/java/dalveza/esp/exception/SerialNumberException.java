/*
 * Message-only EspException subtype, so callers can catch it alone or as EspException.
 */
package dalveza.esp.exception;

public class SerialNumberException extends EspException
{
	private static final long serialVersionUID = 1L;

	public SerialNumberException(String message) {
		super(message);
	}
}
