package dalveza.esp.stub;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN work behind the scripts in stubs/bin and stubs/win32:
 * <br/> stop: stops the running stand-in server;
 * <br/> record TEXT: writes TEXT to the stand-in's log (the admin server's stop script);
 * <br/> sc ... config NAME start= auto|demand, sc ... qc NAME: Windows' sc, recording a service's
 * start type in conf/services.properties under server.home;
 * <br/> net start|stop NAME: Windows' net, running the server's start or stop script (espadmsvc,
 * the admin server, is only recorded).
 */
public class ServerScripts
{
	public static void main(String[] args) throws Exception {
		switch (args[0]) {
		case "stop":
			stop();
			break;
		case "record":
			EspServerStandIn.log(args[1]);
			break;
		case "sc":
			sc(Arrays.asList(args));
			break;
		case "net":
			System.exit(net(args[1], args[2]));
		}
	}

	private static void stop() throws Exception {
		File pidFile = EspServerStandIn.pidFile();
		if (!pidFile.exists()) {
			System.out.println("The stand-in server is not running.");
			return;
		}
		long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
		ProcessHandle server = ProcessHandle.of(pid).orElse(null);
		if (server != null) {
			server.destroy();
			server.onExit().get(60, TimeUnit.SECONDS);
		}
	}

	private static void sc(List<String> args) {
		PreferencesManager services = new PreferencesManager(PreferencesManager.getServerFile("conf/services.properties"));
		int config = args.indexOf("config");
		if (config > 0) {
			String startType = args.get(args.indexOf("start=") + 1);
			services.addDefaultPreference(args.get(config + 1), startType);
			System.out.println("[SC] ChangeServiceConfig SUCCESS");
			return;
		}
		String service = args.get(args.indexOf("qc") + 1);
		String startType = services.getDefaultPreference(service);
		if (startType == null) {
			System.out.println("[SC] OpenService FAILED 1060:");
			System.out.println();
			System.out.println("The specified service does not exist as an installed service.");
		} else {
			System.out.println("SERVICE_NAME: " + service);
			System.out.println("        START_TYPE         : " + ("auto".equals(startType) ? "2   AUTO_START" : "3   DEMAND_START"));
		}
	}

	private static int net(String verb, String service) throws Exception {
		if ("espadmsvc".equals(service)) {
			EspServerStandIn.log("net " + verb + " " + service);
			System.out.println("The " + service + " service was " + verb + "ed successfully.");
			return 0;
		}
		String script;
		try {
			script = "start".equals(verb) ? EspServerProperties.getStartScript() : EspServerProperties.getStopScript();
		} catch (ConfigException e) {
			script = "";
		}
		if (!new File(script).canExecute()) {
			System.err.println("System error 2 has occurred.");
			System.err.println();
			System.err.println("The system cannot find the file specified.");
			return 2;
		}
		return new ProcessBuilder(script).inheritIO().start().waitFor();
	}
}
