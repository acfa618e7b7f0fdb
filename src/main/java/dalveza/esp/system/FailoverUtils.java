package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

/**
 * Failover settings of the server.
 */
public class FailoverUtils
{
	/**
	 * True when the preference failover.backup is "true": this server is the backup of another,
	 * whose database it must not change.
	 */
	public static boolean isConfiguredForBackup() {
		return Boolean.parseBoolean(new PreferencesManager().getDefaultPreference("failover.backup"));
	}
}
