/*
 * Runs as its own process: main sends output to the log, then start clears the current port
 * preferences, recreates the schema, starts naming, binds the homes, writes the pid file and only
 * then records Started. The shutdown hook removes the pid file and records Stopped; a failed start
 * records Stopped and exits 1.
 */
package dalveza.esp.stub;

import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.core.ejb.AdminFacadeHome;
import dalveza.esp.core.ejb.AdminFacadeRemote;
import dalveza.esp.core.ejb.EntityFacadeHome;
import dalveza.esp.core.ejb.EntityFacadeRemote;
import dalveza.esp.core.ejb.SystemFacadeHome;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.db.DbManager;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.JBossPortConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

/**
 * STAND-IN for the ESP server on JBoss, which can't be had here. It serves JNDI with jnpserver on
 * the JBoss jnp port (RMI on the naming port), binds ejb/AdminFacade, ejb/SystemFacade and
 * ejb/EntityFacade (all served by StandInFacade), creates the database schema when there is none,
 * and records its state (started, then stopped on exit) where StateManager reads it. Its log is
 * esp-server.log in the server's log directory. Started by stubs/bin/esp-server-start.
 */
public class EspServerStandIn
{
	// The exported objects, held here: RMI itself holds them only weakly.
	private static final List<Remote> served = new ArrayList<Remote>();

	public static void main(String[] args) throws IOException {
		PrintStream out = new PrintStream(new FileOutputStream(logFile(), true), true);
		System.setOut(out);
		System.setErr(out);
		try {
			start();
		} catch (Exception e) {
			log("The stand-in server failed to start: " + e);
			e.printStackTrace();
			try {
				StateManager.getInstance().setServerState(State.Stopped);
			} finally {
				System.exit(1);
			}
		}
	}

	private static void start() throws Exception {
		PreferencesManager prefs = new PreferencesManager();
		prefs.removeDefaultPreference("jboss.jnp.port.current");
		prefs.removeDefaultPreference("jboss.http.port.current");

		DbManager db = new DbManager(null);
		try {
			DbUtils.deleteAndRecreateSchema(db.getConnection(), true, true, true);
		} finally {
			db.cleanup();
		}

		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		NamingBeanImpl naming = new NamingBeanImpl();
		naming.start();
		Main jnp = new Main();
		jnp.setNamingInfo(naming);
		jnp.setPort(JBossPortConfigurator.getJnpPort());
		jnp.setRmiPort(JBossPortConfigurator.getNamingPort());
		jnp.setBindAddress("127.0.0.1");
		jnp.start();

		StandInFacade facade = new StandInFacade();
		Context context = new InitialContext();
		context.createSubcontext("ejb");
		served.addAll(Arrays.asList(facade, new AdminHome(facade), new SystemHome(facade), new EntityHome(facade)));
		UnicastRemoteObject.exportObject(facade, 0);
		context.bind("ejb/AdminFacade", UnicastRemoteObject.exportObject(served.get(1), 0));
		context.bind("ejb/SystemFacade", UnicastRemoteObject.exportObject(served.get(2), 0));
		context.bind("ejb/EntityFacade", UnicastRemoteObject.exportObject(served.get(3), 0));

		final File pidFile = pidFile();
		Files.write(pidFile.toPath(), Long.toString(ProcessHandle.current().pid()).getBytes());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			pidFile.delete();
			StateManager.getInstance().setServerState(State.Stopped);
			log("The stand-in server stopped.");
		}));
		StateManager.getInstance().setServerState(State.Started);
		log("The stand-in server started; jnp port " + JBossPortConfigurator.getJnpPort());
	}

	static File pidFile() {
		return PreferencesManager.getServerFile("esp-server.pid");
	}

	static File logFile() {
		File dir = new File(ServerLoggingConfigurator.getLogDirectory());
		dir.mkdirs();
		return new File(dir, ServerLoggingConfigurator.LOG_FILE_NAME);
	}

	/**
	 * Appends a dated line to the stand-in's log.
	 */
	static synchronized void log(String message) {
		try (Writer out = new FileWriter(logFile(), true)) {
			out.write(now() + " " + message + System.lineSeparator());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * The homes hand out the one facade; the rest of EJBHome is not served.
	 */
	private abstract static class Home implements EJBHome {
		final StandInFacade facade;

		Home(StandInFacade facade) {
			this.facade = facade;
		}

		/**
		 * Under EJB these four EJBHome methods remove beans or return metadata and handles; here
		 * each throws RemoteException, and create returns the one shared facade.
		 */
		public void remove(Handle handle) throws RemoteException {
			throw new RemoteException("Not served by the stand-in server.");
		}

		public void remove(Object primaryKey) throws RemoteException {
			throw new RemoteException("Not served by the stand-in server.");
		}

		public EJBMetaData getEJBMetaData() throws RemoteException {
			throw new RemoteException("Not served by the stand-in server.");
		}

		public HomeHandle getHomeHandle() throws RemoteException {
			throw new RemoteException("Not served by the stand-in server.");
		}
	}

	private static class AdminHome extends Home implements AdminFacadeHome {
		AdminHome(StandInFacade facade) {
			super(facade);
		}

		public AdminFacadeRemote create() {
			return facade;
		}
	}

	private static class SystemHome extends Home implements SystemFacadeHome {
		SystemHome(StandInFacade facade) {
			super(facade);
		}

		public SystemFacadeRemote create() {
			return facade;
		}
	}

	private static class EntityHome extends Home implements EntityFacadeHome {
		EntityHome(StandInFacade facade) {
			super(facade);
		}

		public EntityFacadeRemote create() {
			return facade;
		}
	}
}
