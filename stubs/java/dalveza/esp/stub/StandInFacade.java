/*
 * One instance serves all three remote interfaces and keeps sessions, identities, backup settings
 * and event times in memory only, starting from the backup preferences, with 5 retained backups
 * when none is set. Calls that check a session compare the loginID attribute with the session map.
 * Datastore calls check their input, then pass a Work to run, which records name and state and
 * starts one background thread at a time. transfer checks the cancel flag between 64 KiB chunks,
 * and the thread's outcome becomes completed, cancelled or failed.
 */
package dalveza.esp.stub;

import dalveza.esp.core.ejb.AdminFacadeRemote;
import dalveza.esp.core.ejb.EntityFacadeRemote;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.db.DbManager;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.UUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * STAND-IN for the ESP server's facades (part of the stand-in server, see EspServerStandIn). Each
 * call does its work plainly: logins are checked against the database and kept as sessions;
 * backup zips the repository (vault.home) into the backup directory, keeping at most the retained
 * count; restore unzips a backup; create makes the repository folder and the schema; move moves
 * the repository. These run one at a time in the background, with a status and a cancel.
 */
public class StandInFacade implements AdminFacadeRemote, SystemFacadeRemote, EntityFacadeRemote
{
	private static final String BACKUP_PREFIX = "esp-backup-";

	private final Map<String, LoginSession> sessions = new LinkedHashMap<String, LoginSession>();
	private final List<AuthenticationIdentity> identities = new ArrayList<AuthenticationIdentity>();
	private final Map<String, String> info = new TreeMap<String, String>();

	private String backupDirectory;
	private String backupSchedule;
	private int maxBackups;

	private Thread operation;
	private volatile boolean cancelled;
	private String operationName = "none";
	private String operationState = "idle";
	private String operationMessage = "";

	StandInFacade() {
		PreferencesManager prefs = new PreferencesManager();
		backupDirectory = prefs.getDefaultPreference("backup.dir");
		backupSchedule = prefs.getDefaultPreference("backup.schedule");
		String max = prefs.getDefaultPreference("backup.max.backups");
		maxBackups = max == null ? 5 : Integer.parseInt(max);
		info.put("esp.server.started", EspServerStandIn.now());
	}

	//*************************************************************************
	// SystemFacade
	//*************************************************************************

	public synchronized String login(Credentials credentials, LoginSession loginSession, boolean requiresAdmin) throws EspException {
		String user = value(credentials.getAttributes(), "credentials.esp.user.name");
		int result;
		try {
			DbManager db = new DbManager(null);
			try {
				result = db.checkAdminCreds(user, value(credentials.getAttributes(), "credentials.esp.password"));
			} finally {
				db.cleanup();
			}
		} catch (SQLException e) {
			throw new EspException("Cannot open connection: " + e.getMessage());
		}
		if (result < 0)
			throw new InvalidCredentialsException("Invalid username or password.");
		if (result == 0 && requiresAdmin)
			throw new InsufficientPrivilegesException("Insufficient privileges.");
		String loginID = new UUID().toString();
		loginSession.setLoginID(loginID);
		sessions.put(loginID, loginSession);
		EspServerStandIn.log("login " + user + " from " + loginSession.getMachineIP() + " as " + loginID);
		return loginID;
	}

	public synchronized void logout(Credentials credentials) {
		String loginID = value(credentials.getAttributes(), "credentials.esp.loginID");
		if (sessions.remove(loginID) != null)
			EspServerStandIn.log("logout " + loginID);
	}

	public synchronized void forceLogouts(Credentials credentials, String[] loginIDs) throws RemoteException {
		checkSession(credentials);
		for (String loginID : loginIDs) {
			if (sessions.remove(loginID) != null)
				EspServerStandIn.log("forced logout " + loginID);
		}
	}

	public synchronized LoginSession[] getLoginSessions(Credentials credentials, String userShortName) throws RemoteException {
		checkSession(credentials);
		return sessions.values().stream()
				.filter(session -> userShortName == null || userShortName.equals(session.getUserShortName()))
				.toArray(LoginSession[]::new);
	}

	public synchronized Collection getServerInfo(Credentials credentials) throws RemoteException {
		checkSession(credentials);
		List<Attribute> result = new ArrayList<Attribute>();
		result.add(new Attribute("esp.server.state", StateManager.getInstance().getServerState()));
		result.add(new Attribute("esp.server.sessions", Integer.toString(sessions.size())));
		result.add(new Attribute("esp.backup.directory", backupDirectory));
		result.add(new Attribute("esp.backup.schedule", backupSchedule));
		result.add(new Attribute("esp.backup.maxBackups", Integer.toString(maxBackups)));
		result.add(new Attribute("esp.repository.location", new PreferencesManager().getDefaultPreference("vault.home")));
		result.add(new Attribute("esp.auth.identities", Integer.toString(identities.size())));
		for (int i = 0; i < identities.size(); i++)
			result.add(new Attribute("esp.auth.identity." + (i + 1), describe(identities.get(i).getAttributes())));
		for (Map.Entry<String, String> entry : info.entrySet())
			result.add(new Attribute(entry.getKey(), entry.getValue()));
		return result;
	}

	public synchronized void addAuthIdentities(Credentials credentials, AuthenticationIdentity[] authIdents) throws RemoteException {
		checkSession(credentials);
		for (AuthenticationIdentity identity : authIdents) {
			identities.add(identity);
			EspServerStandIn.log("authentication identity added: " + describe(identity.getAttributes()));
		}
	}

	public synchronized void updateWorkgroupsFromMappings(Credentials credentials, String[] workgroupNames) throws RemoteException {
		checkSession(credentials);
		record("esp.directory.lastUpdate", "workgroups updated from the directory service mappings: "
				+ (workgroupNames == null ? "all" : String.join(", ", workgroupNames)));
	}

	//*************************************************************************
	// AdminFacade
	//*************************************************************************

	public synchronized void convertLDAPUsers(String passwordHash, Credentials credentials) throws RemoteException {
		checkSession(credentials);
		record("esp.ldap.lastConversion", "LDAP users converted");
	}

	public synchronized void reapLogs() {
		record("esp.maintenance.lastReapLogs", "old log entries reaped");
	}

	public synchronized void reapSeats() {
		record("esp.maintenance.lastReapSeats", "old seats reaped");
	}

	public synchronized void setBackupDirectory(String directory) {
		backupDirectory = directory;
		EspServerStandIn.log("backup directory set to " + directory);
	}

	public synchronized void setBackupSchedule(String schedule) {
		backupSchedule = schedule;
		EspServerStandIn.log("backup schedule set to " + schedule);
	}

	public synchronized void setMaxBackups(int numberOfBackups) {
		maxBackups = numberOfBackups;
		EspServerStandIn.log("retained backups set to " + numberOfBackups);
	}

	public synchronized void backupDatastore(Attribute[] backupSpec, Attribute[] optionSpec) throws RemoteException {
		String directory = value(backupSpec, "esp.backup.directory");
		final File dir = new File(directory != null ? directory : required(backupDirectory, "No backup directory is set."));
		final File repository = repository();
		run("backup", () -> {
			dir.mkdirs();
			File zip = new File(dir, BACKUP_PREFIX + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".zip");
			try {
				zip(repository, zip);
			} catch (IOException | RuntimeException e) {
				zip.delete();
				throw e;
			}
			File[] backups = dir.listFiles((d, name) -> name.startsWith(BACKUP_PREFIX) && name.endsWith(".zip"));
			Arrays.sort(backups);
			for (int i = 0; i < backups.length - maxBackups; i++)
				Files.delete(backups[i].toPath());
			return "Backed up to " + zip;
		});
	}

	public synchronized void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec,
			Attribute[] optionSpec) throws RemoteException {
		File backup = new File(required(value(backupSpec, "esp.backup.file"), "No esp.backup.file was specified."));
		if (!backup.isAbsolute() && backupDirectory != null)
			backup = new File(backupDirectory, backup.getPath());
		final File zip = backup;
		if (!zip.isFile())
			throw new RemoteException("The backup " + zip + " does not exist.");
		String location = value(repositorySpec, "esp.repository.location");
		final File repository = location != null ? new File(location) : repository();
		run("restore", () -> {
			delete(repository.toPath(), false);
			unzip(zip, repository);
			return "Restored " + zip + " to " + repository;
		});
	}

	public synchronized void moveRepository(Attribute[] repositorySpec, Attribute[] optionSpec) throws RemoteException {
		final File target = new File(required(value(repositorySpec, "esp.repository.location"), "No esp.repository.location was specified."));
		final File repository = repository();
		if (target.exists())
			throw new RemoteException(target + " exists already.");
		run("move", () -> {
			try {
				copy(repository.toPath(), target.toPath());
			} catch (IOException | RuntimeException e) {
				delete(target.toPath(), true);
				throw e;
			}
			delete(repository.toPath(), true);
			new PreferencesManager().addDefaultPreference("vault.home", target.getAbsolutePath());
			return "Moved the repository to " + target;
		});
	}

	public synchronized void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] optionSpec) throws RemoteException {
		String location = value(repositorySpec, "esp.repository.location");
		final File repository = location != null ? new File(location) : repository();
		run("create", () -> {
			if (!(repository.isDirectory() || repository.mkdirs()))
				throw new IOException("Unable to create " + repository);
			new PreferencesManager().addDefaultPreference("vault.home", repository.getAbsolutePath());
			DbManager db = new DbManager(null);
			try {
				DbUtils.deleteAndRecreateSchema(db.getConnection(), false, true, true);
			} finally {
				db.cleanup();
			}
			return "Created the datastore in " + repository;
		});
	}

	public synchronized Attribute[] checkDatastoreOperationStatus() {
		return new Attribute[] {
			new Attribute("esp.operation.name", operationName),
			new Attribute("esp.operation.state", operationState),
			new Attribute("esp.operation.message", operationMessage) };
	}

	public synchronized void cancelDatastoreOperation() throws RemoteException {
		if (operation == null || !operation.isAlive())
			throw new RemoteException("No datastore operation is running.");
		cancelled = true;
		EspServerStandIn.log("cancel of the " + operationName + " requested");
	}

	//*************************************************************************
	// EJBObject
	//*************************************************************************

	public EJBHome getEJBHome() throws RemoteException {
		throw new RemoteException("Not served by the stand-in server.");
	}

	public Object getPrimaryKey() throws RemoteException {
		throw new RemoteException("Not served by the stand-in server.");
	}

	/**
	 * Under EJB remove discards the session object; here it does nothing, so the shared facade and
	 * its sessions stay in place.
	 */
	public void remove() {
	}

	/**
	 * Under EJB getHandle returns a serializable handle to the object; here it throws
	 * RemoteException.
	 */
	public Handle getHandle() throws RemoteException {
		throw new RemoteException("Not served by the stand-in server.");
	}

	public boolean isIdentical(EJBObject other) {
		return other == this;
	}

	//*************************************************************************
	// private methods
	//*************************************************************************

	private interface Work {
		String call() throws Exception;
	}

	/**
	 * Runs a datastore operation in the background, one at a time.
	 */
	private void run(final String name, final Work work) throws RemoteException {
		if (operation != null && operation.isAlive())
			throw new RemoteException("The " + operationName + " operation is still running.");
		cancelled = false;
		operationName = name;
		operationState = "running";
		operationMessage = "";
		EspServerStandIn.log(name + " started");
		operation = new Thread(() -> {
			String state;
			String message;
			try {
				message = work.call();
				state = "completed";
			} catch (CancellationException e) {
				message = "Cancelled.";
				state = "cancelled";
			} catch (Exception e) {
				message = e.toString();
				state = "failed";
			}
			synchronized (StandInFacade.this) {
				operationState = state;
				operationMessage = message;
			}
			EspServerStandIn.log(name + " " + state + ": " + message);
		});
		operation.start();
	}

	private void zip(File repository, File zip) throws IOException {
		Path root = repository.toPath();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
				Stream<Path> files = Files.walk(root)) {
			for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
				try (InputStream in = new FileInputStream(file.toFile())) {
					transfer(in, out);
				}
				out.closeEntry();
			}
		}
	}

	private void unzip(File zip, File repository) throws IOException {
		Path root = repository.toPath().toAbsolutePath().normalize();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				Path file = root.resolve(entry.getName()).normalize();
				if (!file.startsWith(root))
					throw new IOException("The backup holds a path outside the repository: " + entry.getName());
				Files.createDirectories(file.getParent());
				try (OutputStream out = new FileOutputStream(file.toFile())) {
					transfer(in, out);
				}
			}
		}
	}

	private void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : files.sorted().collect(Collectors.toList())) {
				Path target = to.resolve(from.relativize(file));
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					try (InputStream in = new FileInputStream(file.toFile()); OutputStream out = new FileOutputStream(target.toFile())) {
						transfer(in, out);
					}
				}
			}
		}
	}

	private static void delete(Path path, boolean itself) throws IOException {
		if (!Files.exists(path))
			return;
		try (Stream<Path> files = Files.walk(path)) {
			for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				if (itself || !file.equals(path))
					Files.delete(file);
			}
		}
	}

	// Copies a stream, stopping with a CancellationException once a cancel is asked for.
	private void transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[65536];
		for (int read; (read = in.read(buffer)) >= 0;) {
			if (cancelled)
				throw new CancellationException();
			out.write(buffer, 0, read);
		}
	}

	private File repository() throws RemoteException {
		return new File(required(new PreferencesManager().getDefaultPreference("vault.home"), "vault.home is not set."));
	}

	private void record(String key, String event) {
		info.put(key, EspServerStandIn.now());
		EspServerStandIn.log(event);
	}

	private void checkSession(Credentials credentials) throws RemoteException {
		if (!sessions.containsKey(value(credentials.getAttributes(), "credentials.esp.loginID")))
			throw new RemoteException("Not logged in.");
	}

	private static String value(Attribute[] attributes, String name) {
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				if (name.equals(attribute.getName()))
					return attribute.getValue();
			}
		}
		return null;
	}

	private static String required(String value, String message) throws RemoteException {
		if (value == null)
			throw new RemoteException(message);
		return value;
	}

	private static String describe(Attribute[] attributes) {
		List<String> parts = new ArrayList<String>();
		for (Attribute attribute : attributes)
			parts.add(attribute.getName() + "=" + attribute.getValue());
		return String.join(", ", parts);
	}
}
