package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.command.EspAdminCommand;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.preferences.PreferencesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.resource.NotSupportedException;

/**
 * Windows implementation of the platform operations. Uses the "sc" and "net" shell
 * commands and reads their output to control the services and their autostart setting.
 */
public class Win32Operations implements PlatformOperationsIF
{
    static final String KEY = "win32";
    
    final static String VULCAN_SERVICE_NAME = "espsvc";
    final static String UTS_SERVICE_NAME = "Universal Type Server";
    final static String ADMIN_SERVICE_NAME = "espadmsvc";
  
    public void startServer() throws IOException, AdminException
    {
        getAutostart();

         // Passing true makes startService issue "net start" for the UTS service.
         startService(UTS_SERVICE_NAME, true, "The " + VULCAN_SERVICE_NAME + " binary used to start and stop the server cannot be found.");
    }
    public void stopServer() throws IOException, AdminException
    {
		getAutostart();

		// Passing false makes startService issue "net stop" for the same service.
		startService(UTS_SERVICE_NAME, false, "The " + VULCAN_SERVICE_NAME + " binary used to start and stop the server cannot be found.");
    }

    /**
	 * Sets the autostart property for the UTS service.  Equivalent to either:
	 * 
	 * 		sc \\127.0.0.1 config "Universal Type Server" start= auto
	 * or
	 * 		sc \\127.0.0.1 config "Universal Type Server" start= demand
	 */
    public void setAutostart(EspAdminFacade.AutostartValue autoStart)
    throws IOException
    {
		// Any value other than enabled sets the service to manual (demand) start.
		if (autoStart.equals( EspAdminFacade.AutostartValue.enabled ))
        {
			// "start=" and its value are separate arguments, as sc expects. The process is not
			// waited for and its exit status is not checked.
			ProcessBuilder processBuilder = new ProcessBuilder("sc", "\\\\127.0.0.1", "config", UTS_SERVICE_NAME, "start=", "auto");
			@SuppressWarnings("unused")
			Process process = processBuilder.start();
        }
		else
        {
			ProcessBuilder processBuilder = new ProcessBuilder("sc", "\\\\127.0.0.1", "config", UTS_SERVICE_NAME, "start=", "demand");
            @SuppressWarnings("unused")
			Process process = processBuilder.start();
        }
	}
    
	/**
	 * Retrieves the auto-start setting of the UTS service
	 * 
	 * @return "enabled" if the UTS service is set to autostart.  "disabled" if it is not.
	 * @throws IOException 
	 * 
	 * @see Win32Operations#setAutostart(EspAdminFacade.AutostartValue) for details
	 */
    public String getAutostart()
    throws IOException, AdminException
    {
        ProcessBuilder processBuilder = new ProcessBuilder("sc", "\\\\127.0.0.1", "qc", UTS_SERVICE_NAME, "512");
        Process process = processBuilder.start();
        InputStream in = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String line = null;
        try {
            while ((line = br.readLine()) != null)
            {
            	line = line.trim();
                if(line.startsWith("START_TYPE")) {
                    // Only the text from the colon onward is checked, so "START_TYPE : 2 AUTO_START"
                    // gives enabled and any other start type gives disabled.
                    String value = line.substring(line.indexOf(":"));

                    if(value.contains("AUTO_START")) {
                        return "enabled";
                    } else {
                        return "disabled";
                    }
                } else if(line.contains("[SC] OpenService FAILED 1060:")) {
                	CoreServiceLog.warn("The espsvc used to start and stop the server is not installed.");
                	return "disabled";
                }
            }
        } finally {
            br.close();
        }
        // Output with no START_TYPE line is also treated as disabled.
        return "disabled";
    }

	public void startAdminServer() throws IOException, AdminException {
		startService(ADMIN_SERVICE_NAME, true, "The binary used to start and stop the admin server cannot be found.");
	}

	public void stopAdminServer() throws IOException, AdminException {
		startService(ADMIN_SERVICE_NAME, false, "The binary used to start and stop the admin server cannot be found.");
	}

	/**
	 * Runs "net start" or "net stop". Only the error stream is read; the output is discarded. A
	 * "System error 2" line becomes errorString and other lines are ignored; the method returns when
	 * the stream ends.
	 */
	public void startService(String serviceName, boolean start, String errorString)
		throws IOException, AdminException {
		
        ProcessBuilder processBuilder = new ProcessBuilder("net", start ? "start" : "stop", serviceName);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process = processBuilder.start();
        InputStream in = process.getErrorStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String line = null;
        try {
            while ((line = br.readLine()) != null)
            {
            	line = line.trim();
                if(line.startsWith("System error 2 has occurred")) {
                    throw new AdminException(errorString);
                }
            }
        } finally {
            br.close();
        }
    }

	public void setAdminServerPort(int portNumber)
			throws IOException, AdminException, NotSupportedException {
		PreferencesManager prefs = new PreferencesManager();
		File appHomeDir = new File(prefs.getDefaultPreference("server.home"), "applications");
		File adminBatFile = new File(appHomeDir, "esp-admin.bat");

		// The batch path is quoted so a path with spaces stays one argument. The working directory
		// is the applications folder. The credentials go in the tool's environment, not on its
		// command line, where every user of the machine could read them.
		ProcessBuilder processBuilder = new ProcessBuilder(
			"cmd",
			"/C",
			'"' + adminBatFile.getAbsolutePath() + '"',
			"-setport", "esp.port.admin-web-app=" + portNumber);
		processBuilder.directory(appHomeDir);
		processBuilder.environment().put(EspAdminCommand.USERNAME_ENV, "administrator");
		processBuilder.environment().put(EspAdminCommand.PASSWORD_ENV, "password");

		@SuppressWarnings("unused")
		Process process = processBuilder.start();

		// Give admin server a sec to restart.
		try {
			// The launched process is not waited for; the fixed 2-second pause is the only delay.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			throw new AdminException(e);
		}
	}
}
