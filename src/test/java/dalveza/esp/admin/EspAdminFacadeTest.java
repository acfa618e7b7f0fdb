/*
 * JUnit tests of EspAdminFacade, run in-process with the server stopped, each against a fresh home
 * from EspTestHome.create. They cover reading settings, setting ports with their checks, and
 * applying settings and restoring them from their copy. preferences. They also cover logging
 * settings, the macOS startup item, port availability, server name limits, login checks against
 * the database and switching to an external PostgreSQL database. Several tests change the admin
 * map; JUnit creates a new instance for each test, so those changes do not carry over.
 */
package dalveza.esp.admin;

import static dalveza.esp.EspTestHome.refusal;
import static dalveza.esp.admin.EspAdminFacade.*;
import static org.junit.jupiter.api.Assertions.*;

import dalveza.esp.EspTestHome;
import dalveza.esp.admin.net.Port;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.dto.Attribute;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.JBossPortConfigurator;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The admin jobs with the server stopped: logins go to the database.
 */
class EspAdminFacadeTest
{
	private final EspAdminFacade facade = new EspAdminFacade();
	/**
	 * Default administrator credentials; tests may change this map to try other logins.
	 */
	private final Map<String, Object> admin = EspTestHome.admin();
	/**
	 * Reads the same esp.preferences file that the facade writes, so assertions see its changes at
	 * once.
	 */
	private final PreferencesManager prefs = new PreferencesManager();

	@BeforeEach
	void newServerHome() throws Exception {
		EspTestHome.create();
	}

	@Test
	void serverSettingsHoldPortsLoggingStateAutostartAndPreferences() throws Exception {
		// Settings come back as strings keyed by property name, whether they were set by create or
		// left at their defaults.
		Map<String, Object> settings = facade.getServerSettings(admin);
		// Every port type must be present and in the legal range.
		for (PortType type : PortType.values())
			assertTrue(Port.isLegal(Integer.parseInt((String)settings.get(PortType.propertyForValue(type)))), type.name());
		// The jnp port that create picked is reported under the bootstrap-jnp key.
		assertEquals(Integer.toString(JBossPortConfigurator.getJnpPort()), settings.get("esp.port.bootstrap-jnp"));
		// The expected values of a fresh home: level info, logs under the home, five backups,
		// stopped, autostart disabled.
		assertEquals("info", settings.get(LOG_LEVEL_KEY));
		assertEquals(new File(EspTestHome.HOME, "logs").getAbsolutePath(), settings.get(LOG_LOCATION_KEY));
		assertEquals("5", settings.get(MAX_BACKUP_LOG_KEY));
		assertEquals("stopped", settings.get(SERVER_STATE_KEY));
		assertEquals("disabled", settings.get(AUTOSTART_KEY));
		assertEquals(prefs.getDefaultPreference("backup.dir"), settings.get(BACKUP_DIRECTORY_KEY));
		assertEquals(prefs.getDefaultPreference("vault.home"), settings.get(REPOSITORY_LOCATION_KEY));
	}

	@Test
	void setPortStoresAJBossPortAndItsCopyAndRefusesIllegalBusyOrTakenPorts() throws Exception {
		int port = Port.randomAvailable();
		// Storing a port writes the JBoss ports file and also a copy.-prefixed preference.
		facade.setPort(admin, PortType.esp_http_port, port);
		assertEquals(port, JBossPortConfigurator.getHttpPort());
		assertEquals(Integer.toString(port), prefs.getDefaultPreference("copy.esp.port.http"));

		// 70000 is above 65535, so the range check refuses it.
		assertTrue(refusal(() -> facade.setPort(admin, PortType.esp_http_port, 70000)).contains("between 1 and 65535"));
		// Port 0 lets the operating system pick a free port; keeping the socket open makes that
		// port busy.
		try (ServerSocket busy = new ServerSocket(0)) {
			assertTrue(refusal(() -> facade.setPort(admin, PortType.esp_http_port, busy.getLocalPort())).contains("already in use"));
		}
		// The jnp port is already assigned, so giving it to http is refused as a duplicate.
		String taken = refusal(() -> facade.setPort(admin, PortType.esp_http_port, JBossPortConfigurator.getJnpPort()));
		assertTrue(taken.contains("more than one port"), taken);
		// None of the three refusals changed the stored port.
		assertEquals(port, JBossPortConfigurator.getHttpPort());
	}

	@Test
	void settingsAreAppliedThenRestoredFromTheirCopies() throws Exception {
		int https = Port.randomAvailable();
		Map<String, String> settings = new HashMap<String, String>();
		// The level is accepted in any case and stored lower-case, as read back below.
		settings.put(LOG_LEVEL_KEY, "DEBUG");
		settings.put(MAX_BACKUP_LOG_KEY, "7");
		settings.put("esp.port.https", Integer.toString(https));
		facade.setServerSettings(admin, settings);
		assertEquals("debug", ServerLoggingConfigurator.getLoggingLevel());
		assertEquals(https, JBossPortConfigurator.getHttpsPort());

		// These direct changes bypass the copies, which still hold debug, 7 and the chosen https
		// port.
		ServerLoggingConfigurator.setLoggingLevel(LoggingLevel.error);
		ServerLoggingConfigurator.setMaxBackupLogs(2);
		JBossPortConfigurator.setHttpsPort(Port.randomAvailable());
		facade.restoreServerSettings(admin);
		assertEquals("debug", ServerLoggingConfigurator.getLoggingLevel());
		assertEquals(7, ServerLoggingConfigurator.getMaxBackupLogs());
		assertEquals(https, JBossPortConfigurator.getHttpsPort());
	}

	@Test
	void badSettingsAreCollectedAndDuplicatePortsRefused() throws Exception {
		Map<String, String> settings = new HashMap<String, String>();
		// 80.5 is not an integer and "loud" is not a level; both errors are collected into one
		// message.
		settings.put("esp.port.http", "80.5");
		settings.put(LOG_LEVEL_KEY, "loud");
		settings.put(MAX_BACKUP_LOG_KEY, "3");
		String message = refusal(() -> facade.setServerSettings(admin, settings));
		assertTrue(message.contains("The port number value must be an integer between 1 and 65535"), message);
		assertTrue(message.contains("Specified logging level value is not valid."), message);
		// The valid entry is applied even though the call as a whole was refused.
		assertEquals(3, ServerLoggingConfigurator.getMaxBackupLogs());

		settings.clear();
		// The jnp port reused for http makes two ports bind to the same number.
		settings.put("esp.port.http", Integer.toString(JBossPortConfigurator.getJnpPort()));
		assertTrue(refusal(() -> facade.setServerSettings(admin, settings)).startsWith("There is more than one port set to bind to"));
	}

	@Test
	void loggingSettingsAreReadBack() throws Exception {
		File logs = new File(EspTestHome.DIR, "other-logs");
		facade.setLoggingLevel(admin, LoggingLevel.warn);
		// A relative path is stored absolute, as the read-back below shows.
		facade.setLogDirectory(admin, logs.getPath());
		facade.setMaxBackupLogs(admin, 9);
		Map<String, Object> settings = facade.getServerSettings(admin);
		assertEquals("warn", settings.get(LOG_LEVEL_KEY));
		assertEquals(logs.getAbsolutePath(), settings.get(LOG_LOCATION_KEY));
		assertEquals("9", settings.get(MAX_BACKUP_LOG_KEY));
		// The facade also records a copy. preference, which a restore reads.
		assertEquals("9", prefs.getDefaultPreference("copy." + MAX_BACKUP_LOG_KEY));
		// 0 is not a positive integer.
		assertTrue(refusal(() -> facade.setMaxBackupLogs(admin, 0)).contains("positive integer"));
	}

	@Test
	void macAutostartWritesTheStartupItemInsideItsFolderThenRemovesIt() throws Exception {
		// A macOS startup item is a folder holding a script of the same name and
		// StartupParameters.plist; create points autostart.dir into the test directory.
		File item = new File(prefs.getDefaultPreference("autostart.dir"));
		facade.setAutostart(admin, AutostartValue.enabled);
		// The generated script must run the configured start script.
		assertTrue(EspTestHome.read(new File(item, item.getName())).contains(EspTestHome.ROOT + "/stubs/bin/esp-server-start"));
		assertTrue(new File(item, "StartupParameters.plist").isFile());
		assertEquals("enabled", facade.getServerSettings(admin).get(AUTOSTART_KEY));

		facade.setAutostart(admin, AutostartValue.disabled);
		// Disabling removes the whole folder, not just its files.
		assertFalse(item.exists());
		assertEquals("disabled", facade.getServerSettings(admin).get(AUTOSTART_KEY));
	}

	@Test
	void openPortIsFreeAndATakenJBossPortIsNamed() throws Exception {
		// getOpenPort must return a port that can be bound at this moment.
		assertTrue(Port.isAvailable(facade.getOpenPort()));
		// Moves every JBoss port to a free port, so the check cannot fail on ports that other
		// processes hold.
		for (PortType type : PortType.jbossPortTypes)
			SystemConfigurator.setPort(type, Port.randomAvailable(), false);
		facade.assertJBossPortsAvailable();
		// Occupying only the http port must name that port type and no other.
		try (ServerSocket taken = new ServerSocket(JBossPortConfigurator.getHttpPort())) {
			String message = refusal(() -> facade.assertJBossPortsAvailable());
			assertTrue(message.contains("esp_http_port") && !message.contains("esp_https_port"), message);
		}
	}

	@Test
	void serverNameWithADotOrOf64BytesIsRefused() throws Exception {
		// A dot is refused with the same message as an over-long name.
		assertTrue(refusal(() -> facade.setServerName(admin, "studio.local")).contains("less than 64 bytes"));
		// 32 characters are 64 bytes in UTF-8, so the limit counts bytes; 64 is not under 64.
		assertTrue(refusal(() -> facade.setServerName(admin, "é".repeat(32))).contains("less than 64 bytes"));
		facade.setServerName(admin, "Studio Server");
		assertEquals("Studio Server", facade.getServerSettings(admin).get(BONJOUR_NAME_KEY));
	}

	@Test
	void offlineLoginChecksTheDatabase() throws Exception {
		// getPasswordHash comes from the static import of EspAdminFacade, so the stored hash
		// matches what the login check computes.
		EspTestHome.addUser("designer", getPasswordHash("secret"));
		// Succeeds as administrator and sets debug, which the refused calls below must leave in
		// place.
		facade.setLoggingLevel(admin, LoggingLevel.debug);

		// Known user with a wrong password.
		admin.put(PASSWORD_KEY, "wrong");
		assertEquals("Invalid username or password.", refusal(() -> facade.setLoggingLevel(admin, LoggingLevel.info)));
		admin.put(USERNAME_KEY, "designer");
		admin.put(PASSWORD_KEY, "secret");
		// A correct login for a non-administrator is refused with a separate message.
		assertEquals("Insufficient privileges.", refusal(() -> facade.setLoggingLevel(admin, LoggingLevel.info)));
		admin.remove(USERNAME_KEY);
		// With no username at all, the refusal has its own message.
		assertEquals("User missing", refusal(() -> facade.setLoggingLevel(admin, LoggingLevel.info)));
		// None of the refused calls changed the level.
		assertEquals("debug", ServerLoggingConfigurator.getLoggingLevel());
	}

	@Test
	void configureExternalDbRefusesBadSpecsThenReseedsANewDatabaseOnce() throws Exception {
		// Snapshot used to prove that refused specs change no preference.
		Map<String, String> before = prefs.getDefaultPreferences();
		// Oracle is not among the accepted driver names.
		admin.put("database", spec("esp.database.driver=esp.database.driver.Oracle"));
		assertTrue(refusal(() -> facade.configureExternalDb(admin)).contains("unknown driver name"));
		// Everything but the hostname is given, so the hostname check fails.
		admin.put("database", spec("esp.database.driver=esp.database.driver.PostgreSQL", "esp.database.hostport=5432",
				"esp.database.dbname=esp_test", "esp.database.username=esp"));
		assertEquals("esp.database.hostname cannot be null or empty.", refusal(() -> facade.configureExternalDb(admin)));
		assertEquals(before, prefs.getDefaultPreferences());

		// This part needs a local PostgreSQL with database esp_test and user esp (password esp).
		String url = "jdbc:postgresql://localhost:5432/esp_test";
		try (Connection pg = DriverManager.getConnection(url, "esp", "esp")) {
			DbUtils.deleteAndRecreateSchema(pg, false, true, false);
			// A stale user that configuring must wipe when it reseeds the database.
			pg.createStatement().executeUpdate("INSERT INTO esp_user VALUES ('stale', 'x', 1)");
		}
		admin.put("database", spec("esp.database.driver=esp.database.driver.PostgreSQL", "esp.database.hostname=localhost",
				"esp.database.hostport=5432", "esp.database.dbname=esp_test", "esp.database.username=esp", "esp.database.password=esp"));
		facade.configureExternalDb(admin);
		// The chosen driver name is stored as the db.driver.name preference.
		assertEquals("esp.database.driver.PostgreSQL", prefs.getDefaultPreference("db.driver.name"));
		File datasource = new File(EspTestHome.HOME, "conf/esp-ds.properties");
		// ':' appears escaped as '\:' in the stored URL because Properties.store escapes it.
		assertTrue(EspTestHome.read(datasource).contains("jdbc\\:postgresql\\://localhost\\:5432/esp_test"));
		List<String> users = new ArrayList<String>();
		try (Connection pg = DriverManager.getConnection(url, "esp", "esp");
				ResultSet result = pg.createStatement().executeQuery("SELECT user_name FROM esp_user")) {
			while (result.next())
				users.add(result.getString(1));
		}
		// Only the default administrator remains, so the database was reseeded.
		assertEquals(Arrays.asList("administrator"), users);

		// The file is deleted so that the second call can be seen not to rewrite it.
		datasource.delete();
		facade.configureExternalDb(admin);
		assertFalse(datasource.exists());
	}

	/**
	 * Splits each "name=value" entry at '=' into an Attribute; for example
	 * "esp.database.hostport=5432" gives name esp.database.hostport and value 5432.
	 */
	static List<Attribute> spec(String... entries) {
		List<Attribute> spec = new ArrayList<Attribute>();
		for (String entry : entries)
			spec.add(new Attribute(entry.split("=")[0], entry.split("=")[1]));
		return spec;
	}
}
