package dalveza.esp.admin;

/**
 * A failed admin job; its message is what the admin tool shows to the user.
 */
public class AdminException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AdminException(String message) {
		super(message);
	}

	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the cause's own message as this exception's message.
	 */
	public AdminException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
