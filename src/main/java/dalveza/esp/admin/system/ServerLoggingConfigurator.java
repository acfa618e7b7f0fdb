/*
 * Reads and writes three keys of the server's log4j properties, opening the file afresh through
 * settings on every call, and returns the tail of the admin log. Each getter falls back to a
 * default when its key is absent, and each setter reports a failed write as an AdminException.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

/**
 * The server's log settings (level, log directory, retained backup logs), in its log4j settings
 * file conf/log4j.properties under server.home.
 */
public class ServerLoggingConfigurator
{
	public static final String LOG_FILE_NAME = "esp-server.log";
	private static final String ROOT_LOGGER_KEY = "log4j.rootLogger";
	private static final String LOG_FILE_KEY = "log4j.appender.file.File";
	private static final String MAX_BACKUP_KEY = "log4j.appender.file.MaxBackupIndex";
	private static final int ADMIN_LOG_LINES = 100;

	public static String getLogDirectory() {
		String logFile = settings().getDefaultPreference(LOG_FILE_KEY);
		if (logFile == null)
			return PreferencesManager.getServerFile("logs").getAbsolutePath();
		// The directory of the configured log file: /var/esp/logs/esp-server.log gives
		// /var/esp/logs.
		return new File(logFile).getParent();
	}

	public static int getMaxBackupLogs() {
		String maxBackups = settings().getDefaultPreference(MAX_BACKUP_KEY);
		// An absent key gives 5.
		return maxBackups == null ? 5 : Integer.parseInt(maxBackups.trim());
	}

	/**
	 * The level of the root logger, in lower case: an EspAdminFacade.LoggingLevel name.
	 */
	public static String getLoggingLevel() {
		String rootLogger = settings().getDefaultPreference(ROOT_LOGGER_KEY);
		if (rootLogger == null)
			return EspAdminFacade.LoggingLevel.info.toString();
		// The level is the first comma-separated item: "DEBUG, file" gives debug.
		return rootLogger.split(",")[0].trim().toLowerCase();
	}

	/**
	 * Writes the level in upper case followed by the appender name file, so debug is stored as
	 * "DEBUG, file", which getLoggingLevel reads back as debug.
	 */
	public static void setLoggingLevel(EspAdminFacade.LoggingLevel level) throws AdminException {
		set(ROOT_LOGGER_KEY, level.toString().toUpperCase() + ", file");
	}

	public static void setLogDirectory(String path) throws AdminException {
		File dir = new File(path);
		// The directory must already exist or be created, and it must be writable; the stored
		// setting is the absolute path of esp-server.log inside it.
		if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite())
			throw new AdminException(path + " is not a writeable directory.");
		set(LOG_FILE_KEY, new File(dir.getAbsoluteFile(), LOG_FILE_NAME).getPath());
	}

	public static void setMaxBackupLogs(int numberOfLogs) throws AdminException {
		// Zero and negative counts are refused before anything is written.
		if (numberOfLogs <= 0)
			throw new AdminException("The Retained server log value must be a positive integer.");
		set(MAX_BACKUP_KEY, Integer.toString(numberOfLogs));
	}

	/**
	 * The last lines of the admin log.
	 */
	public static String getAdminLog() throws AdminException {
		File file = CoreServiceLog.getLogFile();
		if (!file.exists())
			return "";
		try {
			List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
			return String.join(System.lineSeparator(), lines.subList(Math.max(0, lines.size() - ADMIN_LOG_LINES), lines.size()));
		} catch (IOException e) {
			throw new AdminException("Unable to read the admin log: " + e.getMessage(), e);
		}
	}

	private static void set(String key, String value) throws AdminException {
		try {
			settings().addDefaultPreference(key, value);
		} catch (UncheckedIOException e) {
			throw new AdminException(e);
		}
	}

	private static PreferencesManager settings() {
		return new PreferencesManager(PreferencesManager.getServerFile("conf/log4j.properties"));
	}
}
