/*
 * Carries out server control and boot-time autostart setup on a Mac by running external scripts
 * and commands and by writing files. Start, stop and admin-stop look up script paths in
 * EspServerProperties and launch them as separate processes; a ConfigException from that lookup is
 * rethrown as an IOException carrying its message. Autostart is a StartupItem directory holding a
 * shell script and a StartupParameters.plist. The plist, the script path and the script name are
 * all derived from one directory, read once from preferences and then cached. The autostart state
 * is read back purely from whether those two files exist.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class MacOperations implements PlatformOperationsIF {

	static final String KEY = "mac";
	/**
	 * This field must stay declared above AUTOSTART_PLIST: static initializers run in source
	 * order, so a later "= null" would wipe the value cached while AUTOSTART_PLIST was being
	 * built.
	 */
	private static String autoStartDir = null;

	private static final String AUTOSTART_PLIST = getAutoStartDir() + "/StartupParameters.plist";
	/**
	 * With the default directory this is "/Library/StartupItems/DalvezaServer/DalvezaServer".
	 */
	private static final String AUTOSTART_SCRIPT = getAutoStartScript();

	static final String AUTOSTART_ERR = "Try modifying autostart setting as root user or use sudo.";

	/**
	 * Lazily caches the preference "autostart.dir", falling back to the fixed StartupItems path
	 * when the preference is absent.
	 */
	public static String getAutoStartDir() {
		if (autoStartDir == null) {
			autoStartDir = new PreferencesManager().getDefaultPreference("autostart.dir");
			if (autoStartDir == null) {
				autoStartDir = "/Library/StartupItems/DalvezaServer";
			}
		}
		return autoStartDir;
	}

	/**
	 * Appends the directory's own last name, so "/x/Foo" or "/x/Foo/" both give "/x/Foo/Foo".
	 */
	private static String getAutoStartScript() {
		String autoStartDir = getAutoStartDir();
		if (!autoStartDir.endsWith("/")) {
			autoStartDir = autoStartDir + "/";
		}
		return autoStartDir + getAutoStartScriptName();
	}

	// Returns the last path component of the autostart directory.
	private static String getAutoStartScriptName() {
		String autoStartDir = getAutoStartDir();
		String lastPathComponent = null;
		boolean hasTrailingSlash = autoStartDir.endsWith("/");
		// The search starts one character earlier when there is a trailing slash, so that slash
		// isn't found: for "/a/b/" it starts at 'b', finds index 2, and substring(3) gives "b/",
		// which is trimmed to "b". With no slash at all, null is returned.
		int pos = autoStartDir.lastIndexOf('/',(hasTrailingSlash ? autoStartDir.length() - 2 : autoStartDir.length() - 1));
		if (pos != -1) {
			lastPathComponent = autoStartDir.substring(pos + 1);
			if (hasTrailingSlash) {
				lastPathComponent = lastPathComponent.substring(0, lastPathComponent.length() -1);
			}
		}
		return lastPathComponent;
	}

	@SuppressWarnings({"ResultOfMethodCallIgnored"})
    public void startServer() throws IOException {
		String startScriptPath = null;
		try {
			startScriptPath = EspServerProperties.getStartScript();
		} catch (ConfigException e) {
			throw new IOException(e.getMessage());
		}

		final String scriptPath = startScriptPath;
		// The script runs on a daemon thread, so reading its output doesn't block the caller or
		// keep the JVM alive.
		Thread thread = new Thread() {
			@Override
			public synchronized void run() {
				try {
					Process proc = new ProcessBuilder(scriptPath, "&")
							.start();

					// drain the process's standard output
					InputStream stream = proc.getInputStream();
					byte[] buf = new byte[5000];
					int bytesRead;
					// Copies the script's stdout to System.out until end of stream; read returns
					// -1 only once the process closes its output.
					while ((bytesRead = stream.read(buf)) >= 0) {
						System.out.print ( new String(buf, 0, bytesRead));
					}

				}   catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stopServer() throws IOException {
		String stopScriptPath = null;
		try {
			stopScriptPath = EspServerProperties.getStopScript();
		} catch (ConfigException e) {
			throw new IOException(e.getMessage());
		}
		int jnpPort = SystemConfigurator.getCurrentJnpPort();

		new ProcessBuilder(stopScriptPath, "-s", "jnp://127.0.0.1:" + Integer.toString(jnpPort), "-S").start();
	}

	/**
	 * Set the autostart property on Mac. This creates the files
	 * necessary for automatic startup on bootup.
	 */
	public void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException {
		// Any IOException from either branch is replaced by one carrying AUTOSTART_ERR, so callers
		// see a permissions hint instead of the original message.
		if (autoStart.equals(EspAdminFacade.AutostartValue.enabled)) {
			try {
				writeAutostartFiles();
			} catch (IOException e) {
				throw new IOException(AUTOSTART_ERR);
			}
		} else {
			try {
				deleteAutostartFiles();
			} catch (IOException e) {
				throw new IOException(AUTOSTART_ERR);
			}
		}
	}

	/**
	 * Returns the auto start value as enabled/disabled
	 * based on the existence of the script file and the plist file.
	 */
	public String getAutostart() {
		File script = new File(AUTOSTART_SCRIPT);
		File plist = new File(AUTOSTART_PLIST);

		// Both files must exist to count as enabled; if only one is present, the result is
		// "disabled".
		return (script.exists() && plist.exists()) ? "enabled" : "disabled";
	}

	public void startAdminServer() throws IOException, AdminException {
	}

	public void stopAdminServer() throws IOException, AdminException {
		String stopScriptPath = null;
		try {
			stopScriptPath = EspServerProperties.getAdminStopScriptForMac();
		} catch (ConfigException e) {
			throw new IOException(e.getMessage());
		}

		new ProcessBuilder(stopScriptPath).start();
	}

	/**
	 * The new port is written to the Jetty configuration first, and the restart goes through the
	 * factory's operations for this platform.
	 */
	public void setAdminServerPort(int portNumber) throws IOException, AdminException {
		JettyConfigurator.setHttpPort(portNumber);
		// restart admin server
		PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
		operations.stopAdminServer();

		// give time to stop before restarting it
		try {
			// A fixed two-second pause separates stop and start; an interrupt aborts the restart
			// as an AdminException before start is called.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			throw new AdminException(e);
		}
		operations.startAdminServer();
	}


	//*************************************************************************
	// private methods
	//*************************************************************************

	/**
	 * Writes the start up files to the autostart directory.
	 */
	private static void writeAutostartFiles() throws IOException {
		String startScriptPath = null;
		String stopScriptPath = null;
		try {
			startScriptPath = EspServerProperties.getStartScript();
			stopScriptPath = EspServerProperties.getStopScript();
		} catch (ConfigException e) {
			throw new IOException(e.getMessage());
		}

		File dir = new File(getAutoStartDir());
		// The mkdir result is ignored; if the directory can't be created, the FileWriter below
		// fails with an IOException instead.
		dir.mkdir();

		File script = new File(AUTOSTART_SCRIPT);
		String startupItemName = getAutoStartScriptName();

		// The generated script sources rc.common, defines Start/Stop/Restart handlers that call
		// the configured start script and the stop script with -S, and dispatches on its first
		// argument via RunService.
		BufferedWriter out = new BufferedWriter(new FileWriter(script));
		try {
			out.write("#!/bin/sh\n");
			out.write(". /etc/rc.common\n\n");
			out.write("# " + startupItemName + " StartupItem Script\n\n");
			out.write("StartService ()\n");
			out.write("{\n");
			out.write("\tConsoleMessage \"" + startupItemName + " starting up\"\n");
			out.write("\t\"");
			out.write(startScriptPath);
			out.write("\"\n");
			out.write("}\n\n");
			out.write("StopService ()\n");
			out.write("{\n");
			out.write("\tConsoleMessage \"" + startupItemName + " shutting down\"\n");
			out.write("\t\"");
			out.write(stopScriptPath);
			out.write("\" -S\n");
			out.write("}\n\n");
			out.write("RestartService ()\n");
			out.write("{\n");
			out.write("\tStopService\n");
			out.write("\tStartService\n");
			out.write("}\n\n");
			out.write("RunService \"$1\"\n");
		} finally {
			out.close();
		}

		// Make the startup script executable
		new ProcessBuilder("chmod", "a+x", AUTOSTART_SCRIPT).start();

		// The plist reuses the directory's last name as the startup item's description and the
		// name it provides.
		File plist = new File(AUTOSTART_PLIST);
		out = new BufferedWriter(new FileWriter(plist));
		try {
			out.write("{\n");
			out.write("\tDescription       = \"" + startupItemName + "\";\n");
			out.write("\tProvides          = (\"" + startupItemName + "\");\n");
			out.write("\tOrderPreference   = \"Late\";\n");
			out.write("}\n");
		} finally {
			out.close();
		}

		// Change ownership
		new ProcessBuilder("chown", "root", getAutoStartDir()).start();
		new ProcessBuilder("chown", "root", AUTOSTART_PLIST).start();
		new ProcessBuilder("chown", "root", AUTOSTART_SCRIPT).start();

		new ProcessBuilder("chgrp", "wheel", getAutoStartDir()).start();
		new ProcessBuilder("chgrp", "wheel", AUTOSTART_PLIST).start();
		new ProcessBuilder("chgrp", "wheel", AUTOSTART_SCRIPT).start();
	}

	/**
	 * Files that don't exist are skipped rather than counted as failures. Every deletion is
	 * attempted even after one fails, and a single IOException is thrown at the end.
	 */
	private static void deleteAutostartFiles() throws IOException {
		File script = new File(AUTOSTART_SCRIPT);
		File plist = new File(AUTOSTART_PLIST);
		File dir = new File(getAutoStartDir());
		boolean failFlag = false;

		if (script.exists()) {
			if (!script.delete()) {
				failFlag = true;
			}
		}

		if (plist.exists()) {
			if (!plist.delete()) {
				failFlag = true;
			}
		}

		// The directory is removed last because File.delete only removes an empty directory.
		if (dir.exists()) {
			if (!dir.delete()) {
				failFlag = true;
			}
		}

		if (failFlag) {
			throw new IOException(AUTOSTART_ERR);
		}
	}

}
