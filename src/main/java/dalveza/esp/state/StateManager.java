package dalveza.esp.state;

import dalveza.esp.preferences.PreferencesManager;

/**
 * The server's run state, kept in the preferences: the state the server itself last recorded
 * (stopped when none), a transitional state (starting or stopping) that is answered until the
 * server reaches it, and the access state: a started server in standby answers standby.
 */
public class StateManager
{
	private static final String STATE_KEY = "esp.server.state";
	private static final String TRANSITIONAL_STATE_KEY = "esp.server.state.transitional";
	private static final String ACCESS_STATE_KEY = "esp.server.state.access";

	private static final StateManager instance = new StateManager();

	public static StateManager getInstance() {
		return instance;
	}

	public String getServerState() {
		PreferencesManager prefs = new PreferencesManager();
		String state = prefs.getDefaultPreference(STATE_KEY);
		if (state == null)
			state = State.Stopped.toString();
		String transitional = prefs.getDefaultPreference(TRANSITIONAL_STATE_KEY);
		if (transitional != null) {
			State reached = State.Starting.toString().equals(transitional) ? State.Started : State.Stopped;
			if (!reached.toString().equals(state))
				return transitional;
		}
		if (State.Started.toString().equals(state)
				&& State.Standby.toString().equals(prefs.getDefaultPreference(ACCESS_STATE_KEY)))
			return State.Standby.toString();
		return state;
	}

	/**
	 * Records the state the server has reached; called by the server. Ends any transitional state.
	 */
	public void setServerState(State state) {
		PreferencesManager prefs = new PreferencesManager();
		prefs.addDefaultPreference(STATE_KEY, state.toString());
		prefs.removeDefaultPreference(TRANSITIONAL_STATE_KEY);
	}

	public void setServerTransitionalState(State state) {
		new PreferencesManager().addDefaultPreference(TRANSITIONAL_STATE_KEY, state.toString());
	}

	/**
	 * Sets the access state (standby), or clears it with null.
	 */
	public void setServerAccessState(State state) {
		PreferencesManager prefs = new PreferencesManager();
		if (state == null)
			prefs.removeDefaultPreference(ACCESS_STATE_KEY);
		else
			prefs.addDefaultPreference(ACCESS_STATE_KEY, state.toString());
	}
}
