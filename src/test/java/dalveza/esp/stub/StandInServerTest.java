package dalveza.esp.stub;

import static dalveza.esp.EspTestHome.refusal;
import static dalveza.esp.EspTestHome.tool;
import static org.junit.jupiter.api.Assertions.*;

import dalveza.esp.EspTestHome;
import dalveza.esp.EspTestHome.Result;
import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.JBossPortConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that need the running server, through the stand-in server and the esp-admin tool.
 */
class StandInServerTest
{
	private static final PreferencesManager prefs = new PreferencesManager();
	private static final File LOG = new File(EspTestHome.HOME, "logs/esp-server.log");
	/**
	 * JUnit 5 makes a new instance per test method by default, so the changes tests make to admin
	 * (password, username, backup) do not reach other tests.
	 */
	private final EspAdminFacade facade = new EspAdminFacade();
	private final Map<String, Object> admin = EspTestHome.admin();

	@BeforeAll
	static void startServer() throws Exception {
		EspTestHome.create();
		assertEquals(0, tool("-setstate", "started").code());
		assertEquals("started", state());
	}

	@AfterAll
	static void stopServer() throws Exception {
		assertEquals(0, tool("-setstate", "stopped").code());
		assertEquals("stopped", state());
		assertFalse(new File(EspTestHome.HOME, "esp-server.pid").exists());
	}

	static String state() {
		return SystemConfigurator.getState();
	}

	@Test
	void stateChangesFromTheToolReachTheServer() throws Exception {
		assertEquals(0, tool("-setstate", "standby").code());
		assertEquals("standby", state());
		assertEquals(0, tool("-setstate", "started").code());
		assertEquals("started", state());
		assertEquals(0, tool("-setstate", "stopped").code());
		assertEquals("stopped", state());
		assertEquals(0, tool("-setstate", "started").code());
		assertEquals("started", state());
		assertTrue(EspTestHome.read(LOG).matches("(?s).*server stopped\\..*server started.*"));
	}

	@Test
	void loginIsRefusedForAWrongPasswordOrANonAdminWhereAdminIsNeeded() throws Exception {
		// Adds a user the test expects to log in with the password "secret" but without admin
		// rights, so checkAdminCreds returns 0 for it.
		EspTestHome.addUser("viewer", "5ebe2294ecd0e0f08eab7690d2a6ee69");
		admin.put("password", "wrong");
		assertEquals("Invalid username or password.", refusal(() -> facade.reapLogs(admin)));
		admin.put("username", "viewer");
		admin.put("password", "secret");
		// A result of 0 with requiresAdmin set gives InsufficientPrivilegesException; reapLogs and
		// setServerSettings both need admin.
		assertEquals("Insufficient privileges.", refusal(() -> facade.reapLogs(admin)));
		assertEquals("Insufficient privileges.", refusal(() -> facade.setServerSettings(admin, Map.of(EspAdminFacade.LOG_LEVEL_KEY, "error"))));
		// Listing logins does not need admin, so the same non-admin user gets an answer here.
		assertTrue(facade.getLogins(admin).length > 0);
	}

	@Test
	void failedJobsAndJobsInStandbyEndTheirLoginSessions() throws Exception {
		// The number of sessions is taken first: each failed job must end its own login session
		// and leave the count unchanged.
		int sessions = facade.getLogins(admin).length;
		// 70000 is above 65535, the largest TCP port, so the port is refused.
		assertThrows(AdminException.class, () -> facade.setPort(admin, PortType.esp_http_port, 70000));
		// A null settings map is accepted and changes nothing.
		facade.setServerSettings(admin, null);
		// The HTTP port may not take the jnp port the running server already uses.
		assertThrows(AdminException.class, () -> facade.setServerSettings(admin, Map.of("esp.port.http", Integer.toString(JBossPortConfigurator.getJnpPort()))));
		// admin carries no LDAP password, so the conversion is refused.
		assertThrows(AdminException.class, () -> facade.convertLDAPUsers(admin));
		assertEquals(sessions, facade.getLogins(admin).length);
		// A job run in standby must also end its session; the finally puts the server back to
		// started for the other tests.
		assertEquals(0, tool("-setstate", "standby").code());
		try {
			facade.setLoggingLevel(admin, EspAdminFacade.LoggingLevel.info);
			assertEquals(sessions, facade.getLogins(admin).length);
		} finally {
			assertEquals(0, tool("-setstate", "started").code());
		}
	}

	@Test
	void loginsFromSeveralMachinesAreListedByIPAndForcedOut() throws Exception {
		SystemFacadeRemote system = EspAdminFacade.getSystemFacade(admin);
		Credentials credentials = new Credentials();
		credentials.setAttributes(new Attribute[] { new Attribute("credentials.esp.user.name", "administrator"),
			new Attribute("credentials.esp.password", "5f933566e6a228758725650790720349") });
		List<String> ids = new ArrayList<String>();
		for (String ip : new String[] { "192.168.1.2", "10.0.0.9", "10.0.0.10" }) {
			LoginSession session = new LoginSession();
			session.setMachineIP(ip);
			ids.add(system.login(credentials, session, false));
		}
		String logins = tool("-logins").out();
		int a = logins.indexOf(" 10.0.0.10 "), b = logins.indexOf(" 10.0.0.9 "), c = logins.indexOf(" 192.168.1.2 ");
		assertTrue(a >= 0 && a < b && b < c, logins);
		// The login ID and its IP must appear together, as one listing entry.
		assertTrue(logins.contains(ids.get(1) + " 10.0.0.9 "), logins);

		// Forces out the middle login only; the other two must stay listed.
		assertEquals(0, tool("-forcelogouts", ids.get(1)).code());
		logins = tool("-logins").out();
		assertFalse(logins.contains(ids.get(1)), logins);
		assertTrue(logins.contains(ids.get(2)), logins);
	}

	@Test
	void serverInfoReportsWhatTheServerHolds() throws Exception {
		String info = tool("-serverinfo").out();
		assertTrue(info.contains("esp.server.state=started"), info);
		// The expected values are read at run time, so the check holds after the move test has
		// changed vault.home.
		assertTrue(info.contains("esp.repository.location=" + prefs.getDefaultPreference("vault.home")), info);
		assertTrue(info.contains("esp.backup.directory=" + prefs.getDefaultPreference("backup.dir")), info);
	}

	@Test
	void datastoreIsCreatedBackedUpRestoredAndMoved() throws Exception {
		File vault = new File(EspTestHome.DIR, "vault");
		File backups = new File(prefs.getDefaultPreference("backup.dir"));
		File spec = new File(EspTestHome.DIR, "datastore.spec");
		// Spec files are key=value lines the tool reads and sends as attributes.
		Files.write(spec.toPath(), ("esp.repository.location=" + vault + "\n").getBytes());
		assertEquals(0, tool("-createdatastore", spec.getPath()).code());
		// create runs on a background thread, so the test waits for its state.
		awaitOperation("completed");
		assertTrue(vault.isDirectory());

		// The file's content tells which repository state a restore brought back.
		Files.write(new File(vault, "fonts.txt").toPath(), "first".getBytes());
		assertEquals(0, tool("-setmaxbackups", "2").code());
		// With 2 retained, the third backup leaves 3 zips, and backupDatastore deletes 3 − 2 = 1,
		// the oldest by name, leaving 2.
		for (int i = 0; i < 3; i++) {
			facade.backupDatastore(admin);
			awaitOperation("completed");
		}
		// Backup names carry a millisecond timestamp, so sorted by name zips[1] is the newest; all
		// three were made while the file held "first".
		String[] zips = backups.list();
		Arrays.sort(zips);
		assertEquals(2, zips.length);

		Files.write(new File(vault, "fonts.txt").toPath(), "second".getBytes());
		Files.write(spec.toPath(), ("esp.backup.file=" + zips[1] + "\n").getBytes());
		// Restore empties the repository folder and unzips the backup into it, so "second" is
		// replaced by "first".
		assertEquals(0, tool("-restore", spec.getPath()).code());
		awaitOperation("completed");
		assertEquals("first", EspTestHome.read(new File(vault, "fonts.txt")));

		File moved = new File(EspTestHome.DIR, "moved-vault");
		Files.write(spec.toPath(), ("esp.repository.location=" + moved + "\n").getBytes());
		// move copies the repository, deletes the old folder and sets vault.home to the new path,
		// as the next checks show.
		assertEquals(0, tool("-moverepository", spec.getPath()).code());
		awaitOperation("completed");
		assertEquals("first", EspTestHome.read(new File(moved, "fonts.txt")));
		assertFalse(vault.exists());
		assertEquals(moved.getPath(), prefs.getDefaultPreference("vault.home"));
		assertTrue(tool("-status").out().contains("esp.operation.message=Moved the repository to " + moved));
	}

	@Test
	void aRunningBackupReportsItsStatusAndIsCancelled() throws Exception {
		File vault = new File(EspTestHome.DIR, "big-vault");
		vault.mkdirs();
		// 4 << 20 is 4,194,304 bytes; 40 such files make 160 MiB of seeded random data, which does
		// not compress, so the backup is still copying when the cancel arrives.
		byte[] data = new byte[4 << 20];
		for (int i = 0; i < 40; i++) {
			new Random(i).nextBytes(data);
			try (FileOutputStream out = new FileOutputStream(new File(vault, i + ".bin"))) {
				out.write(data);
			}
		}
		String vaultHome = prefs.getDefaultPreference("vault.home");
		prefs.addDefaultPreference("vault.home", vault.getPath());
		File backups = new File(EspTestHome.DIR, "cancelled-backups");
		// Sends esp.backup.directory in the backup spec, so this backup goes to a directory of its
		// own and the emptiness check sees no other zips.
		admin.put("backup", Arrays.asList(new Attribute("esp.backup.directory", backups.getPath())));
		try {
			facade.backupDatastore(admin);
			// run sets the state to running before it starts the thread, so the state can be read
			// at once without waiting.
			assertEquals("running", facade.checkDatastoreOperationStatus(admin).get("esp.operation.state"));
			assertEquals(0, tool("-cancel").code());
			awaitOperation("cancelled");
			// The cancel makes transfer throw CancellationException, a RuntimeException, so the
			// backup deletes its half-written zip; mkdirs has already made the directory, so
			// list() gives an empty array rather than null.
			assertEquals(0, backups.list().length);
			// Once the thread has ended, a second cancel is refused with this message.
			assertTrue(tool("-cancel").out().contains("No datastore operation is running."));
		} finally {
			prefs.addDefaultPreference("vault.home", vaultHome);
		}
	}

	@Test
	void backupDirectoryScheduleAndRetainedBackupsAreSet() throws Exception {
		File directory = new File(EspTestHome.DIR, "nightly");
		assertEquals(0, tool("-setbackupdir", directory.getPath()).code());
		// A free-text schedule is refused with exit code 1.
		Result bad = tool("-setbackupschedule", "every night");
		assertEquals(1, bad.code());
		assertTrue(bad.out().contains("is not a legal schedule string"));
		assertEquals(0, tool("-setbackupschedule", "0 0 2 * * ?").code());
		assertTrue(tool("-setmaxbackups", "0").out().contains("Retained backups must be a positive integer."));
		assertEquals(0, tool("-setmaxbackups", "4").code());
		String info = tool("-serverinfo").out();
		assertTrue(info.contains("esp.backup.directory=" + directory), info);
		assertTrue(info.contains("esp.backup.schedule=0 0 2 * * ?"), info);
		assertTrue(info.contains("esp.backup.maxBackups=4"), info);
		assertEquals("0 0 2 * * ?", prefs.getDefaultPreference("backup.schedule"));
	}

	@Test
	void maintenanceAndDirectoryJobsAreSeenInServerInfo() throws Exception {
		File identity = new File(EspTestHome.DIR, "identity.properties");
		// One attribute in the file; getServerInfo lists it as esp.auth.identity.1 with
		// name=value, giving the key checked below.
		Files.write(identity.toPath(), "esp.auth.principal=esp/studio\n".getBytes());
		for (String job : new String[] { "-reaplogs", "-reapseats", "-dsupdate", "-configurekerberos" })
			assertEquals(0, tool(job).code(), job);
		assertEquals(0, tool("-convertldapusers", "ldap-secret").code());
		// An empty LDAP password is refused on the tool's side with this message.
		assertTrue(tool("-convertldapusers", "").out().contains("esp.core.service.ldap.password parameter cannot be null or empty."));
		assertEquals(0, tool("-addauthident", identity.getPath()).code());
		String info = tool("-serverinfo").out();
		// Each event key holds a timestamp set when the job ran, so only its presence is checked.
		for (String key : new String[] { "esp.maintenance.lastReapLogs=", "esp.maintenance.lastReapSeats=", "esp.directory.lastUpdate=",
				"esp.ldap.lastConversion=", "esp.auth.identity.1=esp.auth.principal=esp/studio" })
			assertTrue(info.contains(key), key + " in " + info);
	}

	@Test
	void serialNumbersAreRefusedAndNoLicencesListed() throws Exception {
		// NoLicenseManager refuses every serial number and lists no licences, so adding, deleting
		// and listing all report failure or nothing.
		Result add = tool("-addserial", "ESP-1234");
		assertEquals(1, add.code());
		assertTrue(add.out().contains("The serial number ESP-1234 is not valid."));
		assertTrue(tool("-deleteserial", "ESP-1234").out().contains("The serial number ESP-1234 is not installed."));
		assertTrue(tool("-licenses").out().contains("No licences are installed."));
	}

	@Test
	void externalDatabaseIsConfiguredWhileRunningByStoppingAndRestartingTheServer() throws Exception {
		File spec = new File(EspTestHome.DIR, "database.spec");
		// The value IFEXISTS=TRUE contains an equals sign, which the properties file must escape.
		Files.write(spec.toPath(), "esp.database.driver=esp.database.driver.Embedded\nesp.database.addlsettings=IFEXISTS=TRUE\n".getBytes());
		// Splitting on "server stopped" gives one piece more than there are stop lines, so
		// comparing lengths counts stops: two stops give 3 pieces and one more stop gives 4.
		int stops = EspTestHome.read(LOG).split("server stopped").length;
		assertEquals(0, tool("-configureexternaldb", spec.getPath()).code());
		assertEquals("started", state());
		// Exactly one stop while configuring shows the running server was stopped once and started
		// again.
		assertEquals(stops + 1, EspTestHome.read(LOG).split("server stopped").length);
		// Properties files escape "=" inside a value, so IFEXISTS=TRUE is stored as
		// IFEXISTS\=TRUE.
		assertTrue(EspTestHome.read(new File(EspTestHome.HOME, "conf/esp-ds.properties")).contains("IFEXISTS\\=TRUE"));
		assertEquals("IFEXISTS=TRUE", prefs.getDefaultPreference("db.additional.settings"));

		Files.write(spec.toPath(), "esp.database.driver=esp.database.driver.Embedded\n".getBytes());
		assertEquals(0, tool("-setstate", "standby").code());
		// Configuring in standby must leave the state standby rather than starting the server.
		assertEquals(0, tool("-configureexternaldb", spec.getPath()).code());
		assertEquals("standby", state());
		assertEquals(0, tool("-setstate", "started").code());
	}

	/**
	 * Polls every 100 ms, at most 300 times (about 30 s), then asserts, so a timeout fails with
	 * the last state shown. A state from an earlier job cannot satisfy it, because run sets the
	 * state to running before the job's call returns.
	 */
	private void awaitOperation(String state) throws Exception {
		for (int i = 0; i < 300 && !state.equals(facade.checkDatastoreOperationStatus(admin).get("esp.operation.state")); i++)
			Thread.sleep(100);
		assertEquals(state, facade.checkDatastoreOperationStatus(admin).get("esp.operation.state"));
	}
}
