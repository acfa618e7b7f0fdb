package dalveza.esp.db;

/**
 * The JDBC driver classes and connection URLs of the databases the server runs on.
 */
public class ConnectionStringFormat
{
	private static final String EMBEDDED_DRIVER = "org.h2.Driver";
	private static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
	private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";
	private static final String SQLSERVER_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	/**
	 * Maps esp.database.driver.Embedded, PostgreSQL, MySQL or SQLServer to its JDBC driver class;
	 * null for any other name.
	 */
	public static String convertGenericDriverNameToSpecificDriverName(String genericName) {
		if ("esp.database.driver.Embedded".equals(genericName))
			return EMBEDDED_DRIVER;
		if ("esp.database.driver.PostgreSQL".equals(genericName))
			return POSTGRESQL_DRIVER;
		if ("esp.database.driver.MySQL".equals(genericName))
			return MYSQL_DRIVER;
		if ("esp.database.driver.SQLServer".equals(genericName))
			return SQLSERVER_DRIVER;
		return null;
	}

	/**
	 * The JDBC URL for the driver class. The embedded database lies in embeddedPath and needs no
	 * host, port or database name; additional settings are appended in the driver's own syntax.
	 */
	public static String getConnectionStringForDriver(String driverClass, String hostName, String hostPort,
			String dbName, String addlSettings, String embeddedPath) {
		boolean hasSettings = addlSettings != null && addlSettings.length() > 0;
		if (EMBEDDED_DRIVER.equals(driverClass))
			return "jdbc:h2:file:" + embeddedPath + "/esp;AUTO_SERVER=TRUE" + (hasSettings ? ";" + addlSettings : "");
		if (SQLSERVER_DRIVER.equals(driverClass))
			return "jdbc:sqlserver://" + hostName + ":" + hostPort + ";databaseName=" + dbName + (hasSettings ? ";" + addlSettings : "");
		String scheme = MYSQL_DRIVER.equals(driverClass) ? "mysql" : "postgresql";
		return "jdbc:" + scheme + "://" + hostName + ":" + hostPort + "/" + dbName + (hasSettings ? "?" + addlSettings : "");
	}
}
