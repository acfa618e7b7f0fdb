package dalveza.esp.state;

/**
 * The run states of the server. toString() gives the lower-case name used in settings.
 */
public enum State
{
	Started, Stopped, Standby, Starting, Stopping, Unknown;

	@Override
	public String toString() {
		return name().toLowerCase();
	}

	/**
	 * Parses a lower-case state name; throws IllegalArgumentException on anything else.
	 */
	public static State getState(String state) {
		for (State s : values()) {
			if (s.toString().equals(state))
				return s;
		}
		throw new IllegalArgumentException("Unknown server state: " + state);
	}
}
