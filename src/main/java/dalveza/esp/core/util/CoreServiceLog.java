package dalveza.esp.core.util;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The admin log, logs/esp-admin.log under server.home.
 */
public class CoreServiceLog
{
	public static File getLogFile() {
		return PreferencesManager.getServerFile("logs/esp-admin.log");
	}

	/**
	 * Appends a dated WARN line; a log that cannot be written is reported on stderr.
	 */
	public static void warn(String message) {
		File file = getLogFile();
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer out = new FileWriter(file, true)) {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " WARN " + message + System.lineSeparator());
		} catch (IOException e) {
			System.err.println("Unable to write the admin log " + file + ": " + e.getMessage());
		}
	}
}
