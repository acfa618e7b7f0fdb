/*
 * Checked base exception for the product's errors; it carries only a message.
 */
package dalveza.esp.exception;

public class EspException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EspException(String message) {
		super(message);
	}
}
