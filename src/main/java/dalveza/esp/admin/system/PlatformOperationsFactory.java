package dalveza.esp.admin.system;

/**
 * Chooses the platform operations: the implementation whose KEY is the system property
 * esp.platform, else win32 on Windows and mac anywhere else.
 */
public class PlatformOperationsFactory
{
	public static PlatformOperationsIF makeOperations() {
		String platform = System.getProperty("esp.platform");
		if (platform == null)
			platform = System.getProperty("os.name", "").startsWith("Windows") ? Win32Operations.KEY : MacOperations.KEY;
		if (Win32Operations.KEY.equals(platform))
			return new Win32Operations();
		return new MacOperations();
	}
}
