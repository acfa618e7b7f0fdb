package dalveza.esp.db.util;

import dalveza.esp.exception.EspException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The server's database schema: the user table, seeded with the default administrator.
 */
public class DbUtils
{
	private static final String DEFAULT_ADMIN_NAME = "administrator";
	// MD5 of the default administrator's password, "password".
	private static final String DEFAULT_ADMIN_PASSWORD_HASH = "5f4dcc3b5aa765d61d8327deb882cf99";

	/**
	 * Drops the schema and creates it again.
	 * @param keepExisting leave a schema that is already there as it is
	 * @param create create the schema after dropping it
	 * @param seed add the default administrator
	 */
	public static void deleteAndRecreateSchema(Connection conn, boolean keepExisting, boolean create, boolean seed)
			throws SQLException, EspException {
		if (keepExisting && schemaExists(conn))
			return;
		try (Statement statement = conn.createStatement()) {
			statement.executeUpdate("DROP TABLE IF EXISTS esp_user");
			if (create)
				statement.executeUpdate("CREATE TABLE esp_user (user_name VARCHAR(255) NOT NULL PRIMARY KEY,"
						+ " password_hash VARCHAR(32) NOT NULL, is_admin INT NOT NULL)");
		}
		if (seed) {
			try (PreparedStatement insert = conn.prepareStatement(
					"INSERT INTO esp_user (user_name, password_hash, is_admin) VALUES (?, ?, ?)")) {
				insert.setString(1, DEFAULT_ADMIN_NAME);
				insert.setString(2, DEFAULT_ADMIN_PASSWORD_HASH);
				insert.setInt(3, 1);
				insert.executeUpdate();
			}
		}
	}

	private static boolean schemaExists(Connection conn) {
		try (Statement statement = conn.createStatement()) {
			statement.executeQuery("SELECT COUNT(*) FROM esp_user").close();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
