/*
 * Builds the server's datasource properties from the database connection details and writes them
 * to a file under server.home. An I/O failure is turned into a ConfigException.
 */
package dalveza.esp.system;

import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The server's datasource file, conf/esp-ds.properties under server.home.
 */
public class DatasourceConfigFile
{
	static final String DATASOURCE_FILE = "conf/esp-ds.properties";

	/**
	 * Writes the datasource file anew: driver class, connection URL, user and password.
	 */
	public static void createDatasourceFile(String driverClass, String hostName, String hostPort, String dbName,
			String user, String password, String addlSettings, String embeddedPath) throws ConfigException {
		Properties datasource = new Properties();
		datasource.setProperty("driver-class", driverClass);
		// ConnectionStringFormat builds the URL from the driver class and from the host, port,
		// database name, extra settings and embedded path.
		datasource.setProperty("connection-url", ConnectionStringFormat.getConnectionStringForDriver(
				driverClass, hostName, hostPort, dbName, addlSettings, embeddedPath));
		datasource.setProperty("user-name", user);
		// The key is left out when the password is null, because Properties rejects null values.
		if (password != null)
			datasource.setProperty("password", password);

		File file = PreferencesManager.getServerFile(DATASOURCE_FILE);
		// Creates conf when a new home lacks it; if that fails, opening the stream fails and
		// becomes a ConfigException.
		file.getAbsoluteFile().getParentFile().mkdirs();
		// Each call replaces the whole file. Properties.store escapes ':' in values, so the URL is
		// stored as jdbc\:postgresql\://host\:port/name.
		try (OutputStream out = new FileOutputStream(file)) {
			datasource.store(out, "ESP datasource");
		} catch (IOException e) {
			throw new ConfigException("Unable to write " + file, e);
		}
	}
}
