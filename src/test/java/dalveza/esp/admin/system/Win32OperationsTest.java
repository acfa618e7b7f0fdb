package dalveza.esp.admin.system;

import static dalveza.esp.EspTestHome.toolWithOptions;
import static org.junit.jupiter.api.Assertions.*;

import dalveza.esp.EspTestHome;
import dalveza.esp.EspTestHome.Result;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Windows platform operations, run here on the stand-ins of sc, net and cmd (stubs/win32,
 * first on the tests' PATH).
 */
class Win32OperationsTest
{
	/**
	 * A JVM system property handed to every toolWithOptions run, so the tool process takes the
	 * Windows path; the admin-port test sets the same property in this JVM with
	 * System.setProperty, because makeOperations runs here.
	 */
	private static final String WIN32 = "-Desp.platform=win32";
	/**
	 * The log EspServerStandIn.log appends to; the record and net espadmsvc paths of ServerScripts
	 * write their lines there.
	 */
	private static final File LOG = new File(EspTestHome.HOME, "logs/esp-server.log");

	@BeforeEach
	void newServerHome() throws Exception {
		EspTestHome.create();
	}

	@Test
	void autostartReadsDisabledAndWarnsBeforeAnyScConfigThenFollowsIt() throws Exception {
		// Before any sc config, services.properties holds no start type, so sc qc prints
		// "OpenService FAILED 1060" and the test expects the tool to read that as disabled and to
		// log the espsvc warning.
		assertTrue(toolWithOptions(WIN32, "-getsettings").out().contains("esp.container.autostart=disabled"));
		assertTrue(toolWithOptions(WIN32, "-adminlog").out().contains("WARN The espsvc used to start and stop the server is not installed."));
		for (String value : new String[] { "enabled", "disabled" }) {
			assertEquals(0, toolWithOptions(WIN32, "-setautostart", value).code());
			// Waits (limit 10) until sc config has stored a start type under UTS_SERVICE_NAME, so
			// getsettings below sees the new value.
			EspTestHome.waitFor(() -> new PreferencesManager(new File(EspTestHome.HOME, "conf/services.properties"))
					.getDefaultPreference(Win32Operations.UTS_SERVICE_NAME) != null, 10);
			// The value is passed as the message, so a failure names the iteration.
			assertTrue(toolWithOptions(WIN32, "-getsettings").out().contains("esp.container.autostart=" + value), value);
		}
	}

	@Test
	void serverIsStartedAndStoppedThroughNet() throws Exception {
		// On win32 the state change goes through net start, which runs the script from
		// EspServerProperties.getStartScript and returns its exit code.
		assertEquals(0, toolWithOptions(WIN32, "-setstate", "started").code());
		assertEquals("started", SystemConfigurator.getState());
		assertEquals(0, toolWithOptions(WIN32, "-setstate", "stopped").code());
		assertEquals("stopped", SystemConfigurator.getState());

		new PreferencesManager(new File(EspTestHome.HOME, "conf/esp-server.properties")).addDefaultPreference("esp.start.script", "/nonexistent/espsvc");
		Result missing = toolWithOptions(WIN32, "-setstate", "started");
		assertEquals(1, missing.code());
		assertTrue(missing.out().contains("The espsvc binary used to start and stop the server cannot be found."), missing.out());
	}

	@Test
	void adminServerPortIsSetOnBothPaths() throws Exception {
		// makeOperations is called in this JVM, so the platform is chosen from this JVM's
		// esp.platform property; mac sets the port directly.
		System.setProperty("esp.platform", "mac");
		PlatformOperationsFactory.makeOperations().setAdminServerPort(8181);
		assertEquals(8181, JettyConfigurator.getHttpPort());
		// The stop script's log line may appear after setAdminServerPort returns, so the log is
		// polled (limit 10) before the check.
		EspTestHome.waitFor(() -> EspTestHome.read(LOG).contains("admin server stop script ran"), 10);
		assertTrue(EspTestHome.read(LOG).contains("admin server stop script ran"));

		// through esp-admin.bat: the tool it runs (on the mac path here) restarts the admin server
		System.setProperty("esp.platform", "win32");
		// The log is removed so the final check can only pass on a line written by the win32 path.
		LOG.delete();
		PlatformOperationsFactory.makeOperations().setAdminServerPort(8282);
		// the tool's command line, which every user of the machine can read, holds no credentials
		String tool = ProcessHandle.allProcesses().map(process -> process.info().commandLine().orElse(""))
				.filter(line -> line.contains("EspAdminCommand") && line.contains("esp.port.admin-web-app=8282")).findAny().orElse("");
		// A non-empty match also shows the tool was still running, with the new port on its
		// command line.
		assertTrue(tool.length() > 0 && !tool.contains("-password"), tool);
		// The limit here is 60, longer than the others, because esp-admin.bat starts a separate
		// tool process that must finish its own port change.
		EspTestHome.waitFor(() -> "8282".equals(new PreferencesManager().getDefaultPreference("copy.esp.port.admin-web-app")), 60);
		assertEquals(8282, JettyConfigurator.getHttpPort());
		assertTrue(EspTestHome.read(LOG).contains("admin server stop script ran"));
	}

	@Test
	void setPortOfTheAdminWebAppRestartsTheAdminServiceThroughNet() throws Exception {
		assertEquals(0, toolWithOptions(WIN32, "-setport", "esp.port.admin-web-app=8383").code());
		assertEquals(8383, JettyConfigurator.getHttpPort());
		assertTrue(EspTestHome.read(LOG).matches("(?s).*net stop espadmsvc.*net start espadmsvc.*"));
		assertEquals("8383", new PreferencesManager().getDefaultPreference("copy.esp.port.admin-web-app"));
	}

}
