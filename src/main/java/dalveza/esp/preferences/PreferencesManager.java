package dalveza.esp.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The server's preferences: one properties file, whose path is the system property
 * esp.preferences (by default ~/.esp/esp.preferences). The file is read on each get and written
 * on each change, so the admin tool and the server see each other's changes at once.
 * The same store serves the server's other settings files.
 */
public class PreferencesManager
{
	private final File file;

	public PreferencesManager() {
		this(new File(System.getProperty("esp.preferences",
				new File(System.getProperty("user.home"), ".esp/esp.preferences").getPath())));
	}

	public PreferencesManager(File file) {
		this.file = file;
	}

	/**
	 * Returns the file at the given path under the server.home preference.
	 */
	public static File getServerFile(String path) {
		return new File(new PreferencesManager().getDefaultPreference("server.home"), path);
	}

	public String getDefaultPreference(String key) {
		return load().getProperty(key);
	}

	public void addDefaultPreference(String key, String value) {
		Properties properties = load();
		properties.setProperty(key, value);
		store(properties);
	}

	public void removeDefaultPreference(String key) {
		Properties properties = load();
		if (properties.remove(key) != null)
			store(properties);
	}

	public Map<String, String> getDefaultPreferences() {
		Map<String, String> preferences = new HashMap<String, String>();
		Properties properties = load();
		for (String key : properties.stringPropertyNames())
			preferences.put(key, properties.getProperty(key));
		return preferences;
	}

	private Properties load() {
		Properties properties = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException("Unable to read " + file, e);
			}
		}
		return properties;
	}

	// Written to a file beside it, then moved into place, so a reader never sees half a file.
	private void store(Properties properties) {
		File dir = file.getAbsoluteFile().getParentFile();
		try {
			dir.mkdirs();
			File temp = File.createTempFile("." + file.getName() + "-", ".tmp", dir);
			try (OutputStream out = new FileOutputStream(temp)) {
				properties.store(out, null);
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to write " + file, e);
		}
	}
}
