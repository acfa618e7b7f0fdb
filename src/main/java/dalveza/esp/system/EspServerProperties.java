/*
 * Reads the start, stop and macOS admin-stop script paths from a properties file under
 * server.home. A fresh PreferencesManager reads the file anew on each call, so edits apply without
 * a restart.
 */
package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

/**
 * The server's scripts, named in conf/esp-server.properties under server.home.
 */
public class EspServerProperties
{
	static final String PROPERTIES_FILE = "conf/esp-server.properties";

	public static String getStartScript() throws ConfigException {
		return getProperty("esp.start.script");
	}

	public static String getStopScript() throws ConfigException {
		return getProperty("esp.stop.script");
	}

	public static String getAdminStopScriptForMac() throws ConfigException {
		return getProperty("esp.admin.stop.script.mac");
	}

	private static String getProperty(String key) throws ConfigException {
		File file = PreferencesManager.getServerFile(PROPERTIES_FILE);
		String value = new PreferencesManager(file).getDefaultPreference(key);
		// A missing or blank entry is an error, not a default. Surrounding spaces are trimmed, so
		// " /opt/start " yields "/opt/start".
		if (value == null || value.trim().length() == 0)
			throw new ConfigException(key + " is not set in " + file);
		return value.trim();
	}
}
