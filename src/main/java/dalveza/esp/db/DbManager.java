package dalveza.esp.db;

import dalveza.esp.preferences.PreferencesManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A connection to the server's database, as the db.* preferences give it (the embedded database
 * in server.home/data/database when none is set).
 */
public class DbManager
{
	private final Connection connection;

	/**
	 * Uses the given connection, or opens one from the preferences when it is null.
	 */
	public DbManager(Connection connection) throws SQLException {
		this.connection = connection != null ? connection : open();
	}

	private static Connection open() throws SQLException {
		PreferencesManager prefs = new PreferencesManager();
		String genericName = prefs.getDefaultPreference("db.driver.name");
		String driverClass = ConnectionStringFormat.convertGenericDriverNameToSpecificDriverName(
				genericName == null ? "esp.database.driver.Embedded" : genericName);
		String url = ConnectionStringFormat.getConnectionStringForDriver(driverClass,
				prefs.getDefaultPreference("db.host.name"), prefs.getDefaultPreference("db.host.port"),
				prefs.getDefaultPreference("db.db.name"), prefs.getDefaultPreference("db.additional.settings"),
				PreferencesManager.getServerFile("data/database").getAbsolutePath());
		String user = prefs.getDefaultPreference("db.user");
		String password = prefs.getDefaultPreference("db.password");
		if (user == null) {
			user = "esp";
			password = "esp";
		}
		return DriverManager.getConnection(url, user, password);
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Checks a user's name and MD5 password hash (lower-case hex).
	 * @return 1 for an administrator, 0 for a valid user who is not one, -1 for invalid credentials
	 */
	public int checkAdminCreds(String userName, String passwordHash) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT password_hash, is_admin FROM esp_user WHERE user_name = ?")) {
			statement.setString(1, userName);
			try (ResultSet result = statement.executeQuery()) {
				if (!result.next() || !result.getString(1).equalsIgnoreCase(passwordHash))
					return -1;
				return result.getInt(2) == 1 ? 1 : 0;
			}
		}
	}

	public void cleanup() throws SQLException {
		connection.close();
	}
}
