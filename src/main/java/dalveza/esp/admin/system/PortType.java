package dalveza.esp.admin.system;

/**
 * The server's ports. Each has a property name, "esp.port." followed by the middle of the
 * constant with '_' as '-', e.g. esp.port.bootstrap-jnp.
 */
public enum PortType
{
	esp_webservice_port,
	esp_bootstrap_jnp_port,
	esp_rmi_naming_port,
	esp_jmx_rmi_port,
	esp_jmx_pooled_port,
	esp_http_port,
	esp_https_port,
	esp_admin_web_app_port;

	/** The ports of the JBoss server: all but the admin web app's. */
	public static final PortType[] jbossPortTypes = { esp_webservice_port, esp_bootstrap_jnp_port,
		esp_rmi_naming_port, esp_jmx_rmi_port, esp_jmx_pooled_port, esp_http_port, esp_https_port };

	private static final String PREFIX = "esp_";
	private static final String SUFFIX = "_port";
	private static final String PROPERTY_PREFIX = "esp.port.";

	public static String propertyForValue(PortType type) {
		String name = type.name();
		return PROPERTY_PREFIX + name.substring(PREFIX.length(), name.length() - SUFFIX.length()).replace('_', '-');
	}

	/**
	 * Returns the port type of the given property name, or null if there is none.
	 */
	public static PortType valueForProperty(String property) {
		for (PortType type : values()) {
			if (propertyForValue(type).equals(property))
				return type;
		}
		return null;
	}

	public static boolean isValidType(String property) {
		return valueForProperty(property) != null;
	}
}
