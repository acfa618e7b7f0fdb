/*
 * Reads and writes the admin web app's HTTP port, a single key in the Jetty properties file,
 * through a fresh PreferencesManager on each call.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.preferences.PreferencesManager;

import java.io.UncheckedIOException;

/**
 * The admin web app's port, in conf/jetty.properties under server.home.
 */
public class JettyConfigurator
{
	private static final String PORT_KEY = "jetty.http.port";
	// Differs from every JBoss default port.
	private static final int DEFAULT_PORT = 8090;

	public static int getHttpPort() throws AdminException {
		try {
			String port = settings().getDefaultPreference(PORT_KEY);
			// A missing key gives 8090; " 8181 " trims to 8181; text that is not a number becomes
			// an AdminException.
			return port == null ? DEFAULT_PORT : Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			throw new AdminException("The admin web app port is not a number: " + e.getMessage(), e);
		} catch (UncheckedIOException e) {
			// Wrapping keeps the I/O cause's message, which the admin tool shows.
			throw new AdminException(e);
		}
	}

	public static void setHttpPort(int port) throws AdminException {
		try {
			settings().addDefaultPreference(PORT_KEY, Integer.toString(port));
		} catch (UncheckedIOException e) {
			throw new AdminException(e);
		}
	}

	private static PreferencesManager settings() {
		return new PreferencesManager(PreferencesManager.getServerFile("conf/jetty.properties"));
	}
}
