/*
 * Test helpers that rebuild a server home from scratch and drive the admin tool. create wipes the
 * directory holding the esp.preferences file and writes the home, vault, backup and autostart
 * preferences. It also points the script settings at the project's stub scripts, picks free jnp
 * and naming ports, and recreates the embedded database schema, so each test starts from the same
 * state. The other helpers add users, run the esp-admin launcher as a separate process, capture
 * the message of an expected AdminException, poll a condition and read files.
 */
package dalveza.esp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.net.Port;
import dalveza.esp.db.DbManager;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.JBossPortConfigurator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * A new server home for each test, under the preferences file that the build gives the tests
 * (esp.preferences, also in JAVA_OPTS for the processes they start).
 */
public class EspTestHome
{
	/**
	 * Everything the tests write lives beside the preferences file, so deleting this directory
	 * resets the preferences and the home together.
	 */
	public static final File DIR = new File(System.getProperty("esp.preferences")).getAbsoluteFile().getParentFile();
	public static final File HOME = new File(DIR, "home");
	/**
	 * The working directory, used as the project root that holds stubs and applications.
	 */
	public static final File ROOT = new File("").getAbsoluteFile();

	public record Result(int code, String out) {}

	/**
	 * Preferences, the server's scripts (the stand-ins), free JBoss ports, and the embedded
	 * database with the default administrator.
	 */
	public static void create() throws Exception {
		if (DIR.exists()) {
			try (Stream<java.nio.file.Path> files = Files.walk(DIR.toPath())) {
				// Reverse order lists children before their parents, so each directory is already
				// empty when it is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		new File(HOME, "conf").mkdirs();
		PreferencesManager prefs = new PreferencesManager();
		// server.home must be set first: getServerFile resolves against it, and
		// JBossPortConfigurator below relies on that.
		prefs.addDefaultPreference("server.home", HOME.getPath());
		prefs.addDefaultPreference("vault.home", new File(DIR, "vault").getPath());
		prefs.addDefaultPreference("backup.dir", new File(DIR, "backups").getPath());
		prefs.addDefaultPreference("autostart.dir", new File(DIR, "EspServer").getPath());
		PreferencesManager scripts = new PreferencesManager(new File(HOME, "conf/esp-server.properties"));
		scripts.addDefaultPreference("esp.start.script", ROOT + "/stubs/bin/esp-server-start");
		scripts.addDefaultPreference("esp.stop.script", ROOT + "/stubs/bin/esp-server-stop");
		scripts.addDefaultPreference("esp.admin.stop.script.mac", ROOT + "/stubs/bin/esp-admin-stop");
		// Only jnp and naming get random ports here; every other JBoss port keeps its default
		// until a test sets it.
		JBossPortConfigurator.setJnpPort(Port.randomAvailable());
		JBossPortConfigurator.setNamingPort(Port.randomAvailable());
		// The home's applications entry links to the project's own applications directory rather
		// than to a copy.
		Files.createSymbolicLink(new File(HOME, "applications").toPath(), new File(ROOT, "applications").toPath());
		DbManager db = new DbManager(null);
		DbUtils.deleteAndRecreateSchema(db.getConnection(), false, true, true);
		db.cleanup();
	}

	/**
	 * Adds a user who is not an administrator.
	 */
	public static void addUser(String name, String passwordHash) throws Exception {
		DbManager db = new DbManager(null);
		// Values are positional: name, hash, then 0, which this method's comment ties to a
		// non-administrator.
		db.getConnection().createStatement().executeUpdate("INSERT INTO esp_user VALUES ('" + name + "', '" + passwordHash + "', 0)");
		db.cleanup();
	}

	public static Map<String, Object> admin() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("username", "administrator");
		parameters.put("password", "password");
		return parameters;
	}

	/**
	 * Runs the esp-admin launcher as an administrator, with JAVA_OPTS extended by javaOpts.
	 */
	public static Result toolWithOptions(String javaOpts, String... args) throws Exception {
		// The credentials come first, so every run acts as the administrator that create seeds.
		List<String> command = new ArrayList<String>(List.of(ROOT + "/applications/esp-admin", "-username", "administrator", "-password", "password"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// Appends to the inherited JAVA_OPTS rather than replacing it, so the child keeps the
		// esp.preferences setting.
		builder.environment().put("JAVA_OPTS", System.getenv("JAVA_OPTS") + " " + javaOpts);
		Process process = builder.start();
		// stderr is merged into stdout, and the output is read to the end before waitFor, so the
		// process cannot stall on a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		return new Result(process.waitFor(), out);
	}

	public static Result tool(String... args) throws Exception {
		return toolWithOptions("", args);
	}

	public interface Job {
		void run() throws Exception;
	}

	/**
	 * The message of the AdminException that the job must throw.
	 */
	public static String refusal(Job job) {
		// Fails the test if the job returns normally or throws any other type.
		return assertThrows(AdminException.class, job::run).getMessage();
	}

	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// Polls every 100 ms, at most seconds*10 times (3 seconds gives 30 checks), and returns
		// silently on timeout; callers must assert the condition themselves.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	public static String read(File file) {
		try {
			// A missing file reads as empty text, so contains checks fail rather than throw.
			return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
