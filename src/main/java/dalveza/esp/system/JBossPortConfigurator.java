/*
 * Reads and writes the JBoss ports as name=number entries in a properties file under server.home.
 * Each getter supplies its key and default, and each setter supplies its key; all of them share
 * getPort and setPort. Those open a fresh PreferencesManager on the file per call, so a read
 * always sees the latest write. The UncheckedIOException from file access, and any stored value
 * that is not a number, are turned into the checked ConfigException.
 */
package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

import java.io.UncheckedIOException;

/**
 * The JBoss server's ports, in conf/jboss-ports.properties under server.home; a port that is not
 * set has JBoss's usual default.
 */
public class JBossPortConfigurator
{
	static final String PORTS_FILE = "conf/jboss-ports.properties";

	public static int getJbossWebServicePort() throws ConfigException {
		return getPort("webservice", 8083);
	}

	public static void setJbossWebServicePort(int port) throws ConfigException {
		setPort("webservice", port);
	}

	public static int getJnpPort() throws ConfigException {
		return getPort("jnp", 1099);
	}

	public static void setJnpPort(int port) throws ConfigException {
		setPort("jnp", port);
	}

	public static int getNamingPort() throws ConfigException {
		return getPort("rmi-naming", 1098);
	}

	public static void setNamingPort(int port) throws ConfigException {
		setPort("rmi-naming", port);
	}

	public static int getJmxRmiPort() throws ConfigException {
		return getPort("jmx-rmi", 4444);
	}

	public static void setJmxRmiPort(int port) throws ConfigException {
		setPort("jmx-rmi", port);
	}

	public static int getJmxPooledPort() throws ConfigException {
		return getPort("jmx-pooled", 4445);
	}

	public static void setJmxPooledPort(int port) throws ConfigException {
		setPort("jmx-pooled", port);
	}

	public static int getHttpPort() throws ConfigException {
		return getPort("http", 8080);
	}

	public static void setHttpPort(int port) throws ConfigException {
		setPort("http", port);
	}

	public static int getHttpsPort() throws ConfigException {
		return getPort("https", 8443);
	}

	public static void setHttpsPort(int port) throws ConfigException {
		setPort("https", port);
	}

	/**
	 * Example: with no jnp entry, getJnpPort returns 1099; with "jnp= 2001 " it returns 2001 after
	 * trimming; with "jnp=abc" it throws ConfigException.
	 */
	private static int getPort(String name, int defaultPort) throws ConfigException {
		String value;
		try {
			value = portsFile().getDefaultPreference(name);
		} catch (UncheckedIOException e) {
			throw new ConfigException(e.getMessage(), e);
		}
		// Only an absent key falls back to the default; an empty value goes on to parsing and is
		// refused.
		if (value == null)
			return defaultPort;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ConfigException("The " + name + " port in " + PORTS_FILE + " is not a number: " + value, e);
		}
	}

	private static void setPort(String name, int port) throws ConfigException {
		try {
			// This layer does no range or duplicate check. The whole file is loaded, this one key
			// is replaced, and every other entry is kept.
			portsFile().addDefaultPreference(name, Integer.toString(port));
		} catch (UncheckedIOException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	/**
	 * Resolved again on each call, so a changed server.home preference takes effect at once.
	 */
	private static PreferencesManager portsFile() {
		return new PreferencesManager(PreferencesManager.getServerFile(PORTS_FILE));
	}
}
