/*
 * Message-only EspException subtype, so callers can catch it alone or as EspException.
 */
package dalveza.esp.exception;

public class InvalidCredentialsException extends EspException
{
	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
