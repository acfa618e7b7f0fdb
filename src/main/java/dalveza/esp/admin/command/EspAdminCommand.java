/*
 * Turns a command line into one EspAdminFacade job and prints its result. run puts the user name
 * and password into a parameter map, taking the environment first and then the flags, and picks
 * out one option and at most one argument. execute maps each option to a facade call and returns
 * either null or a value for print. Failures give exit code 1 and a message on stderr. After a job
 * succeeds, the tool waits while the server is still moving away from the state it had before the
 * job.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.license.License;
import dalveza.esp.state.State;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The esp-admin command-line tool: runs one job of EspAdminFacade and prints its result.
 * <br/> esp-admin -username NAME -password PASS -command [argument]
 * <br/> Without -username or -password, the environment variables ESP_ADMIN_USERNAME and
 * ESP_ADMIN_PASSWORD give them.
 */
public class EspAdminCommand
{
	/**
	 * Read by run as defaults, which the -username and -password flags override.
	 */
	public static final String USERNAME_ENV = "ESP_ADMIN_USERNAME";
	public static final String PASSWORD_ENV = "ESP_ADMIN_PASSWORD";

	/**
	 * Printed two spaces in, one line each, after an unknown option; only execute's switch decides
	 * what is accepted.
	 */
	private static final String[] USAGE = {
		"-getsettings                      the server settings",
		"-setsettings FILE                 apply the settings in a properties file",
		"-restoresettings                  apply the settings last saved",
		"-setstate started|stopped|standby set the server state",
		"-setautostart enabled|disabled    start the server with the machine or not",
		"-setport NAME=PORT                set a port, e.g. esp.port.admin-web-app=8181",
		"-openport                         a free port of this machine",
		"-checkports                       check that the JBoss ports are free",
		"-setloglevel error|warn|info|debug",
		"-setlogdir DIR                    the server's log directory",
		"-setmaxlogs N                     the number of retained server logs",
		"-adminlog                         the tail of the admin log",
		"-createdatastore [SPECFILE]       create the datastore",
		"-backup [SPECFILE]                back up the datastore",
		"-restore SPECFILE                 restore the datastore from a backup",
		"-moverepository SPECFILE          move the repository",
		"-status                           the status of the datastore operation",
		"-cancel                           cancel the datastore operation",
		"-setbackupdir DIR                 the backup directory",
		"-setbackupschedule CRON           the backup schedule (a cron expression)",
		"-setmaxbackups N                  the number of retained backups",
		"-logins                           the login sessions",
		"-forcelogouts ID[,ID...]          end the given login sessions",
		"-serverinfo                       the server's information",
		"-setservername NAME               the advertised server name",
		"-addserial SERIAL                 add a serial number",
		"-deleteserial SERIAL              delete a serial number",
		"-licenses                         the installed licences",
		"-reaplogs                         reap old log entries",
		"-reapseats                        reap old seats",
		"-dsupdate                         update the workgroups from the directory service",
		"-configurekerberos                configure Kerberos",
		"-convertldapusers LDAPPASSWORD    convert the LDAP users",
		"-addauthident FILE                add the authentication identity in a properties file",
		"-configureexternaldb SPECFILE     configure the server's database",
	};

	/**
	 * Exits with run's code: 0 after a job that succeeded, 1 after any reported failure.
	 */
	public static void main(String[] args) {
		System.exit(run(args));
	}

	/**
	 * Flags may come before or after the option. The first token that is not part of a -username
	 * or -password pair becomes the option, and the token after it becomes the argument unless it
	 * is one of those flags. So -status -username bob leaves the argument null, while -setstate
	 * started -username bob gives started. Later tokens are skipped. A trailing -username with no
	 * value becomes the option and fails as unknown.
	 */
	static int run(String[] args) {
		// getenv gives null for an unset variable, so these keys may hold null unless a flag sets
		// them.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(EspAdminFacade.USERNAME_KEY, System.getenv(USERNAME_ENV));
		parameters.put(EspAdminFacade.PASSWORD_KEY, System.getenv(PASSWORD_ENV));
		String command = null;
		String argument = null;
		for (int i = 0; i < args.length; i++) {
			boolean hasNext = i + 1 < args.length;
			if (args[i].equals("-username") && hasNext) {
				parameters.put(EspAdminFacade.USERNAME_KEY, args[++i]);
			} else if (args[i].equals("-password") && hasNext) {
				parameters.put(EspAdminFacade.PASSWORD_KEY, args[++i]);
			} else if (command == null) {
				command = args[i];
				if (hasNext && !args[i + 1].equals("-username") && !args[i + 1].equals("-password"))
					argument = args[++i];
			}
		}

		EspAdminFacade facade = new EspAdminFacade();
		// Read before the job so that waitWhileInTransition can tell whether the job moved the
		// server's state.
		String stateBefore = SystemConfigurator.getState();
		try {
			// A missing option becomes the empty string, which falls to the switch's default and
			// so prints the usage.
			print(execute(facade, parameters, command == null ? "" : command, argument));
		} catch (AdminException e) {
			System.err.println(e.getMessage());
			return 1;
		} catch (IllegalArgumentException e) {
			System.err.println("Not a valid argument for " + command + ": " + argument);
			return 1;
		} catch (UnsupportedOperationException e) {
			System.err.println("Unknown option: " + command + ". The options are:");
			for (String line : USAGE)
				System.err.println("  " + line);
			return 1;
		}
		// Reached only on success, since every failure returns above.
		waitWhileInTransition(stateBefore);
		return 0;
	}

	/**
	 * Returns null for jobs with nothing to show, which print reports as Done. A mandatory
	 * argument goes through required, so a missing one gives an AdminException that names the
	 * option.
	 */
	private static Object execute(EspAdminFacade facade, Map<String, Object> parameters, String command, String argument)
			throws AdminException {
		switch (command) {
		case "-getsettings":
			return facade.getServerSettings(parameters);
		case "-setsettings":
			facade.setServerSettings(parameters, load(required(command, argument)));
			return null;
		case "-restoresettings":
			facade.restoreServerSettings(parameters);
			return null;
		case "-setstate":
			facade.setServerState(parameters, State.getState(required(command, argument)));
			return null;
		case "-setautostart":
			facade.setAutostart(parameters, EspAdminFacade.AutostartValue.valueOf(required(command, argument)));
			return null;
		case "-setport":
			// The limit of 2 keeps any further '=' in the port part: esp.port.admin-web-app=8181
			// gives [esp.port.admin-web-app, 8181], which maps to esp_admin_web_app_port. Text
			// with no '=' gives one element and the message below.
			String[] port = required(command, argument).split("=", 2);
			PortType type = PortType.valueForProperty(port[0]);
			if (type == null || port.length < 2)
				throw new AdminException("Give the port as NAME=PORT, NAME one of the esp.port.* settings.");
			facade.setPort(parameters, type, integer(port[1], "The port number value must be an integer between 1 and 65535"));
			return null;
		case "-openport":
			return facade.getOpenPort();
		case "-checkports":
			facade.assertJBossPortsAvailable();
			// Returned only when assertJBossPortsAvailable comes back without throwing.
			return "All JBoss ports are available.";
		case "-setloglevel":
			facade.setLoggingLevel(parameters, EspAdminFacade.LoggingLevel.valueOf(required(command, argument)));
			return null;
		case "-setlogdir":
			facade.setLogDirectory(parameters, required(command, argument));
			return null;
		case "-setmaxlogs":
			facade.setMaxBackupLogs(parameters, integer(required(command, argument), "The Retained server log value must be a positive integer."));
			return null;
		case "-adminlog":
			return facade.getAdminLogTail(parameters);
		case "-createdatastore":
			// With no spec file, the facade gets no spec lists in the parameters.
			readSpecs(parameters, argument);
			facade.createDatastore(parameters);
			return null;
		case "-backup":
			readSpecs(parameters, argument);
			facade.backupDatastore(parameters);
			return null;
		case "-restore":
			readSpecs(parameters, argument);
			facade.restoreDatastore(parameters);
			return null;
		case "-moverepository":
			readSpecs(parameters, argument);
			facade.moveRepository(parameters);
			return null;
		case "-status":
			return facade.checkDatastoreOperationStatus(parameters);
		case "-cancel":
			facade.cancelDatastoreOperation(parameters);
			return null;
		case "-setbackupdir":
			facade.setBackupDirectory(parameters, required(command, argument));
			return null;
		case "-setbackupschedule":
			facade.setBackupSchedule(parameters, required(command, argument));
			return null;
		case "-setmaxbackups":
			facade.setMaxBackups(parameters, integer(required(command, argument), "Retained backups must be a positive integer."));
			return null;
		case "-logins":
			LoginSession[] sessions = facade.getLogins(parameters);
			// Sorted with LoginSessionMachineIPComparator, then printed as one line per session:
			// login ID, machine IP, user short name, machine UUID.
			Arrays.sort(sessions, new LoginSessionMachineIPComparator<LoginSession>());
			List<String> lines = new ArrayList<String>();
			for (LoginSession session : sessions)
				lines.add(session.getLoginID() + " " + session.getMachineIP() + " " + session.getUserShortName() + " " + session.getMachineUUID());
			return lines;
		case "-forcelogouts":
			// Spaces are kept in each ID, and the set drops duplicates, so a,b,a passes two IDs.
			facade.forceLogouts(parameters, new HashSet<String>(Arrays.asList(required(command, argument).split(","))));
			return null;
		case "-serverinfo":
			return facade.getServerInfo(parameters);
		case "-setservername":
			facade.setServerName(parameters, required(command, argument));
			return null;
		case "-addserial":
			facade.addSerialNumber(parameters, required(command, argument));
			return null;
		case "-deleteserial":
			facade.deleteSerialNumber(parameters, required(command, argument));
			return null;
		case "-licenses":
			Collection<License> licenses = facade.getLicenses(parameters);
			// An empty collection would print nothing, so a message is printed instead.
			return licenses.isEmpty() ? "No licences are installed." : licenses;
		case "-reaplogs":
			facade.reapLogs(parameters);
			return null;
		case "-reapseats":
			facade.reapSeats(parameters);
			return null;
		case "-dsupdate":
			facade.directoryServiceUpdate(parameters);
			return null;
		case "-configurekerberos":
			facade.configureKerberos(parameters);
			return null;
		case "-convertldapusers":
			// The argument goes in as given, and is null when absent, since it does not pass
			// through required.
			parameters.put(EspAdminFacade.LDAP_PASSWORD_KEY, argument);
			facade.convertLDAPUsers(parameters);
			return null;
		case "-addauthident":
			AuthenticationIdentity identity = new AuthenticationIdentity();
			// Every property in the file becomes an attribute, in name order.
			identity.setAttributes(attributes(load(required(command, argument))).toArray(new Attribute[0]));
			facade.addAuthIdents(parameters, new AuthenticationIdentity[] { identity });
			return null;
		case "-configureexternaldb":
			readSpecs(parameters, argument);
			facade.configureExternalDb(parameters);
			return null;
		default:
			throw new UnsupportedOperationException(command);
		}
	}

	/**
	 * Reads a spec file: its esp.backup.*, esp.database.*, esp.repository.* and esp.options.*
	 * entries become the Attribute lists under the parameter keys backup, database, repository
	 * and options.
	 */
	static void readSpecs(Map<String, Object> parameters, String file) throws AdminException {
		// With no file, the parameters stay as they are.
		if (file == null)
			return;
		// Attributes keep their full names, prefix included, and arrive in name order, so each
		// list is sorted too. An attribute whose name matches no spec prefix is dropped.
		for (Attribute attribute : attributes(load(file))) {
			for (EspAdminFacade.SpecType type : EspAdminFacade.SpecType.values()) {
				if (attribute.getName().startsWith("esp." + type + ".")) {
					@SuppressWarnings("unchecked")
					List<Attribute> spec = (List<Attribute>)parameters.computeIfAbsent(type.toString(), k -> new ArrayList<Attribute>());
					spec.add(attribute);
				}
			}
		}
	}

	private static List<Attribute> attributes(Properties properties) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		// The TreeSet sorts the names, whatever order the file had.
		for (String name : new TreeSet<String>(properties.stringPropertyNames()))
			attributes.add(new Attribute(name, properties.getProperty(name)));
		return attributes;
	}

	private static Properties load(String file) throws AdminException {
		Properties properties = new Properties();
		// The stream is closed even when load fails; a missing file is reported as an
		// AdminException naming the file.
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new AdminException("Unable to read " + file + ": " + e.getMessage(), e);
		}
		return properties;
	}

	private static String required(String command, String argument) throws AdminException {
		// Only null is refused; an empty string passes on.
		if (argument == null)
			throw new AdminException(command + " needs an argument.");
		return argument;
	}

	private static int integer(String value, String message) throws AdminException {
		try {
			// Trims first, so " 8181 " gives 8181; no range is checked here.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new AdminException(message);
		}
	}

	/**
	 * Maps print as key=value in key order; Attribute[] is tested before Collection because an
	 * array is not a Collection; anything else prints through toString.
	 */
	private static void print(Object result) {
		if (result == null) {
			System.out.println("Done.");
		} else if (result instanceof Map) {
			for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>)result).entrySet())
				System.out.println(entry.getKey() + "=" + entry.getValue());
		} else if (result instanceof Attribute[]) {
			for (Attribute attribute : (Attribute[])result)
				System.out.println(attribute.getName() + "=" + attribute.getValue());
		} else if (result instanceof Collection) {
			for (Object line : (Collection<?>)result)
				System.out.println(line);
		} else {
			System.out.println(result);
		}
	}

	/**
	 * A state change goes on after the facade returns (the start script runs on a daemon thread):
	 * wait, at most 90 seconds, until the server has reached the state asked for.
	 */
	private static void waitWhileInTransition(String stateBefore) {
		// At most 180 half-second sleeps, which is 90 seconds. The loop ends once the state equals
		// the one read before the job, or is neither Starting nor Stopping. So a job that left the
		// state alone returns at once, while going from stopped to started waits as long as the
		// state reads Starting.
		for (int i = 0; i < 180 && !stateBefore.equals(SystemConfigurator.getState()) && inTransition(); i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt ends the wait, and run still returns 0.
				return;
			}
		}
	}

	private static boolean inTransition() {
		String state = SystemConfigurator.getState();
		return State.Starting.toString().equals(state) || State.Stopping.toString().equals(state);
	}
}
