package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.net.Port;
import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.DatasourceConfigFile;
import dalveza.esp.system.FailoverUtils;
import dalveza.esp.system.JBossPortConfigurator;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for the server's ports, run state, autostart setting and database connection.
 * Platform-specific work goes through PlatformOperationsFactory.makeOperations().
 */
public class SystemConfigurator
{	
	// Database property names to get and set.
	public static final String DB_SPEC_DRIVER = "esp.database.driver";
	public static final String DB_SPEC_HOSTNAME = "esp.database.hostname";
	public static final String DB_SPEC_HOSTPORT = "esp.database.hostport";
	public static final String DB_SPEC_DBNAME = "esp.database.dbname";
	public static final String DB_SPEC_USER = "esp.database.username";
	public static final String DB_SPEC_PASSWORD = "esp.database.password";
	public static final String DB_SPEC_ADDLSETTINGS = "esp.database.addlsettings";
	
	// Embedded database settings.
	private static final String EMBEDDED_DB_USERNAME = "esp";
	private static final String EMBEDDED_DB_PASSWORD = "esp";
    
    /**
     * Same as the three-argument form with allowRestartIfNecessary set to true, so changing the
     * admin web app port also restarts the admin server.
     */
    public static void setPort(PortType type, int port)
        throws AdminException
    {
        setPort(type, port, true);
    }

	/**
	 * Checks run in this order: the port is legal, it differs from the current value, it is free
	 * on this machine, and no other port type uses it. Only then is anything written.
	 */
	public static void setPort(PortType type, int port, boolean allowRestartIfNecessary)
		throws AdminException
	{
		if (!Port.isLegal(port)) {
			throw new AdminException("The port number value must be an integer between 1 and 65535: " + port);
		}
		
		// If the port is already set to the desired value, return immediately.
		int currentPort = getPort(type);
		// Returning here also stops a request for the already-assigned value from being rejected
		// below. getPorts includes this type's own current value, so the duplicate check would
		// otherwise match it.
		if (currentPort == port)
		{
			return;
		}
		
		// The desired port must not already be in use on this machine.
		if (!Port.isAvailable(port))
		{
			throw new AdminException("The port number is already in use: " + port);
		}
		
		// We already know that the current port does not match the desired port.  Now check to see if the desired port is already assigned to another service.
		Map<String, Integer> ports = getPorts();
		// The current value for this type differs from port, so a match here can only be another
		// port type's value.
		if (ports.containsValue(new Integer(port)))
		{
			throw new AdminException("There is more than one port set to use port number " + port);
		}


        // if the jnp or http port is being changed then store a transitional
        // value that remembers the originally configured value.
        storeTransitionalPortValue( type );

		// The transitional value is recorded before this write, so it holds the port that was in
		// effect before the change.
		try {
			switch (type) {
				case esp_webservice_port:
					JBossPortConfigurator.setJbossWebServicePort(port);
					break;
				case esp_bootstrap_jnp_port:
					JBossPortConfigurator.setJnpPort(port);
					break;
				case esp_rmi_naming_port:
					JBossPortConfigurator.setNamingPort(port);
					break;
				case esp_jmx_rmi_port:
					JBossPortConfigurator.setJmxRmiPort(port);
					break;
				case esp_jmx_pooled_port:
					JBossPortConfigurator.setJmxPooledPort(port);
					break;
				case esp_http_port:
					JBossPortConfigurator.setHttpPort(port);
					break;
				case esp_https_port:
					JBossPortConfigurator.setHttpsPort(port);
					break;
				case esp_admin_web_app_port:
					try {
                        System.out.println("Reassigning web admin port, please wait...");
                        JettyConfigurator.setHttpPort(port);

                        // now restart the ESP Admin server
                        if( true == allowRestartIfNecessary )
                        {
                            // The restart happens only when the caller allows it. With false, only
                            // the Jetty configuration is changed.
                            PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();

                            operations.stopAdminServer();
                            // The admin server gets a fixed 35-second pause between stop and
                            // start. Any failure here, including interruption, is wrapped in
                            // AdminException.
                            Thread.sleep(35000);
                            operations.startAdminServer();
                        }
                    } catch (Exception e) {
						throw new AdminException(e);
                    }
					break;
				default:
					throw new AdminException("We do not know anything about this enum value.");
			}
		} catch (ConfigException e) {
			throw new AdminException(e);
		}
	}
	
	/**
	 * Returns -1 if reading the configuration fails (the stack trace is printed) or if the type
	 * has no case below.
	 */
	public static int getPort(PortType type)
	{
		int port = -1;
		try
		{
			switch (type)
			{
				case esp_webservice_port:
					port = JBossPortConfigurator.getJbossWebServicePort();
					break;
				case esp_bootstrap_jnp_port:
					port = JBossPortConfigurator.getJnpPort();
					break;
				case esp_rmi_naming_port:
					port = JBossPortConfigurator.getNamingPort();
					break;
				case esp_jmx_rmi_port:
					port = JBossPortConfigurator.getJmxRmiPort();
					break;
				case esp_jmx_pooled_port:
					port = JBossPortConfigurator.getJmxPooledPort();
					break;
				case esp_http_port:
					port = JBossPortConfigurator.getHttpPort();
					break;
				case esp_https_port:
					port = JBossPortConfigurator.getHttpsPort();
					break;
				case esp_admin_web_app_port:
                    try
                    {
                        port = JettyConfigurator.getHttpPort();
                    }
                    catch( AdminException ae )
                    {
                        ae.printStackTrace();
                    }
					break;
			}
		} catch (ConfigException e)
		{
			e.printStackTrace();
		}
		return port;
	}
	
	/**
	 * Builds one entry per PortType, keyed by PortType.propertyForValue. Ports that could not be
	 * read appear as -1.
	 */
	public static Map<String, Integer> getPorts()
	{
		Map<String, Integer> ports = new HashMap<String, Integer>();
		for (PortType p : PortType.values())
		{
			String key = PortType.propertyForValue(p);
			int port	 = getPort(p);
			ports.put(key, new Integer(port));
		}
		return ports;
	}
	
	public static String getState() {
		return StateManager.getInstance().getServerState();
	}
	
	public static void setState(State state) throws AdminException {

		String currentState = StateManager.getInstance().getServerState();

		// Asking for the current state does nothing and does not check for a transitional state.
		if (state.toString().equals(currentState)) {
			return;
		}

		// the state cannot be changed while it is unknown or in transition
		if ("unknown".equals(currentState)
				|| "starting".equals(currentState)
				|| "stopping".equals(currentState))
		{
			throw new AdminException("Cannot change server state when server is "
					+ currentState);
		}

		// get the platform specific implementation
		PlatformOperationsIF operations = PlatformOperationsFactory
				.makeOperations();
		try {
			switch( state ) {
				case Started:
                    // whenever we are starting the server we want to turn off
                    // access only mode if it was on.  We do this no matter what
                    // to be sure it is OFF
                    StateManager.getInstance().setServerAccessState( null );

                    // Coming from Standby only clears access-only mode. startServer is not called
                    // and no Starting state is recorded.
                    if( !State.Standby.toString().equals( currentState ) )
					{
                        StateManager.getInstance()
								.setServerTransitionalState(State.Starting);
						
						operations.startServer();
					}
					break;
				case Stopped:
                    // The Stopping transitional state is set before stopServer. setState then
                    // rejects further changes until the state settles.
                    StateManager.getInstance().setServerTransitionalState(
								State.Stopping);
                    operations.stopServer();
					break;
				// Standby only changes the access state; the server is neither started nor
				// stopped. Any other State value takes no action.
				case Standby:
					// switching to standby turns on access only mode
                    StateManager.getInstance().setServerAccessState( state );
			}
		} catch (IOException e) {
			throw new AdminException("Error setting the state of the server.", e);
		}
	}
	
	/**
	 * Configures the server to automatically start (or doesn't) whenever the system reboots.
	 */
	public static void setAutostart(EspAdminFacade.AutostartValue autoStartValue)
		throws AdminException
	{
		PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
		try {
			operations.setAutostart(autoStartValue);
		} catch (IOException e) {
		    // The IOException's own message is added to ours when it has one.
		    String ourMsg = "Error modifying the autostart setting of the server.";
		    String ioMsg = e.getMessage();
		    if (ioMsg != null) {
		        ourMsg +=  "  " + ioMsg;
		    }
			throw new AdminException(ourMsg, e);
		}
	}
	
	public static String getAutostart() throws AdminException {
		PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
		try {
			return operations.getAutostart();
		} catch (IOException e) {
			throw new AdminException("Error retrieving the autostart setting of the server.", e);
		}
	}
	
	/**
	 *  Find the location of the repository
	 * @return The repository location stored in the "vault.home" preference
	 * 
	 * @throws AdminException
	 */
	public static String getRepositoryLocation() throws AdminException 
	{
		PreferencesManager prefs = new PreferencesManager();
        return prefs.getDefaultPreference("vault.home");
	}
 
 
    /** Stores the currently configured jnp or http port as a transitional preference,
     *  unless such a value has already been stored.
     */
    private static void storeTransitionalPortValue( PortType type )
                        throws AdminException
    {
    
        // Only the jnp and http ports are recorded. Other types pass through this method
        // unchanged.
        PreferencesManager prefs = new PreferencesManager();
        String currentValue;
        
        try
        {
            switch(type)
            {
                case esp_bootstrap_jnp_port:
                    currentValue = prefs.getDefaultPreference( "jboss.jnp.port.current" );
                    // A missing or blank preference counts as unset. A stored value is kept, so a
                    // second change still remembers the port from before the first one.
                    if( null == currentValue || "".equals( currentValue.trim() ) )
                        prefs.addDefaultPreference( "jboss.jnp.port.current", Integer.toString( JBossPortConfigurator.getJnpPort() ) );
                    break;

                case esp_http_port:
                    currentValue = prefs.getDefaultPreference( "jboss.http.port.current" );
                    if( null == currentValue || "".equals( currentValue.trim() ) )
                        prefs.addDefaultPreference( "jboss.http.port.current", Integer.toString( JBossPortConfigurator.getHttpPort() ) );
                    break;
            }
        }
        catch (ConfigException e) {
            throw new AdminException(e);
        }
    }
    
    /**
     * Prefers the recorded transitional jnp port and falls back to the live configured value. A
     * stored value must parse as an integer, or parseInt throws NumberFormatException.
     */
    public static int getCurrentJnpPort()
    {
        PreferencesManager prefs = new PreferencesManager();
        String port = prefs.getDefaultPreference( "jboss.jnp.port.current" );

        if( null == port )
        {
            return getPort( PortType.esp_bootstrap_jnp_port );
        }
        else
        {
            return Integer.parseInt( port );
        }
    }
    
    /**
     * Validates the new settings and returns early if nothing changed. Otherwise it tests a
     * connection, optionally reseeds, stops the server, writes the datasource file and
     * preferences, then restores the prior server state.
     */
    public static void configureExternalDb(Attribute[] databaseSpec,
            Attribute[] optionSpec) throws AdminException {

        // Get parameter values from the passed-in specification arrays.
        String n_dbDriverName = getAttributeValueByKey(databaseSpec,
                DB_SPEC_DRIVER);
        String n_hostName = getAttributeValueByKey(databaseSpec,
                DB_SPEC_HOSTNAME);
        String n_hostPort = getAttributeValueByKey(databaseSpec,
                DB_SPEC_HOSTPORT);
        String n_dbName = getAttributeValueByKey(databaseSpec,
                DB_SPEC_DBNAME);
        String n_user = getAttributeValueByKey(databaseSpec,
                DB_SPEC_USER);
        String n_password = getAttributeValueByKey(databaseSpec,
                DB_SPEC_PASSWORD);
        String n_addlSettings = getAttributeValueByKey(databaseSpec,
                DB_SPEC_ADDLSETTINGS);

        // Run through various checks on the passed-in parameters.
        // The embedded database always uses EMBEDDED_DB_USERNAME and EMBEDDED_DB_PASSWORD.
        if (null == n_dbDriverName || n_dbDriverName.length() == 0) {
            throw new AdminException("esp.database.driver cannot be null or empty.");
        }
        
        else if (n_dbDriverName.equals("esp.database.driver.Embedded")
                || n_dbDriverName.equals("esp.database.driver.PostgreSQL")
                || n_dbDriverName.equals("esp.database.driver.MySQL")
                || n_dbDriverName.equals("esp.database.driver.SQLServer")) {
            // The embedded driver ignores any supplied user and password. Host, port and database
            // name are not required for it.
            if (n_dbDriverName.equals("esp.database.driver.Embedded")) {
                n_user = EMBEDDED_DB_USERNAME;
                n_password = EMBEDDED_DB_PASSWORD;
            } else {
                // External drivers need host, port, database name and user. The password may be
                // null or empty.
                if (null == n_hostName || n_hostName.length() == 0) {
                    throw new AdminException(
                            "esp.database.hostname cannot be null or empty.");
                }
                if (null == n_hostPort || n_hostPort.length() == 0) {
                    throw new AdminException(
                            "esp.database.hostport cannot be null or empty.");
                }
                if (null == n_dbName || n_dbName.length() == 0) {
                    throw new AdminException(
                            "esp.database.dbname cannot be null or empty.");
                }
                if (null == n_user || n_user.length() == 0) {
                    throw new AdminException(
                            "esp.database.username cannot be null or empty.");
                }
            }
        } else {
            throw new AdminException(
                    "esp.database.driver contains an unknown driver name.");
        }

        /*
         * Get 'old' values to compare with 'new' values in order to determine whether or not
         * we need to perform a new setup. It is important to note that if this client might just
         * be updating the username/password. If this is the case, then we not want to seed a new
         * database.
         */
        PreferencesManager prefMgr = new PreferencesManager();
        String o_dbDriverName = prefMgr.getDefaultPreference("db.driver.name");
        String o_hostName = prefMgr.getDefaultPreference("db.host.name");
        String o_hostPort = prefMgr.getDefaultPreference("db.host.port");
        String o_dbName = prefMgr.getDefaultPreference("db.db.name");
        String o_user = prefMgr.getDefaultPreference("db.user");
        String o_password = prefMgr.getDefaultPreference("db.password");
        String o_addlSettings = prefMgr
                .getDefaultPreference("db.additional.settings");

        // A null new host, port or database name, as with embedded, never counts as a change. The
        // | operator evaluates all four comparisons.
        if (null == o_dbDriverName) {
            // No driver stored yet: treat as embedded.
            o_dbDriverName = "esp.database.driver.Embedded";
        }

        // Reseed if the driver, host, port or database name changed.
        boolean mustPerformNewDatabase = !n_dbDriverName.equals( o_dbDriverName )
                | (n_hostName != null && !n_hostName.equals( o_hostName ) )
                | (n_hostPort != null && !n_hostPort.equals( o_hostPort ) )
                | (n_dbName != null && !n_dbName.equals( o_dbName ) );

        // Short-circuit if nothing's changed.
        if(  !mustPerformNewDatabase 
                && n_user.equals( o_user) 
                && ( (null == n_password && null == o_password ) || (null != n_password && n_password.equals( o_password ) ) )
                && ( (null == n_addlSettings && null == o_addlSettings) || ( null != n_addlSettings && n_addlSettings.equals( o_addlSettings ) ) ) )
        {
            // At this point the connection target, user, password and additional settings all
            // match, with null equal only to null. n_user cannot be null in that test, because
            // embedded assigns it and other drivers reject null.
            return;
        }
        
        // get driver class name
        String specificDriverName = ConnectionStringFormat.convertGenericDriverNameToSpecificDriverName(n_dbDriverName);

        // check whether database driver is available
        try {
            // The driver class is loaded before any preference is touched, so a missing driver
            // leaves everything unchanged.
            Class.forName(specificDriverName);
        } catch (ClassNotFoundException e) {
            throw new AdminException("Unable to locate JDBC driver class "
                    + specificDriverName, e);
        }

        // build driver address
        String pointbaseDataPath = new File(new File(prefMgr.getDefaultPreference("server.home"), "data").getAbsolutePath(), "database").getAbsolutePath();
        // On Windows the path uses forward slashes, e.g. C:\esp\data\database becomes
        // C:/esp/data/database.
        if (File.separatorChar == '\\') {
            pointbaseDataPath = pointbaseDataPath.replace('\\', '/');
        }

        /*
         * Now, figure out if we need to reseed the database. Reasons to would include:
         * - Switching from embedded to external
         * - Switching from one external database to another
         * Reasons to be careful:
         * - If you point ESP at a database somewhere and *then* update the username and/or password,
         * reseeding is the WRONG thing to do.
         */
        boolean error = true;

        /* Update driver preference first, so it may be used by all preferences */
        updatePreference("db.driver.name", n_dbDriverName);

        // An exception before the configuration is written leaves error set to true, and the finally
        // block restores the old driver preference. The other preferences are written only after the
        // datasource file succeeds.
        try {
            String connURL = ConnectionStringFormat.getConnectionStringForDriver(
                    specificDriverName, n_hostName, n_hostPort, n_dbName,
                    n_addlSettings, pointbaseDataPath);

            // Test connection to the database:
            Connection conn = null;
            try {
                // The connection is tested with the new credentials before the server is stopped.
                // A failure aborts with the server state untouched.
                conn = DriverManager.getConnection(connURL, n_user, n_password);
                try {
                    // re-seed database if necessary (and not in failover
                    // mode)...
                    if (mustPerformNewDatabase
                            && !FailoverUtils.isConfiguredForBackup()) {
                        // Reseeding happens only when the driver, host, port or database name
                        // changed, and never when configured for backup. A change to credentials
                        // only never wipes data.
                        cleanDatabase(conn);
                    }
                } finally {
                    try {
                        // By Java finally semantics, a failed close throws an AdminException that
                        // replaces any exception thrown by cleanDatabase.
                        conn.close();
                    } catch (SQLException e) {
                        throw new AdminException(
                                "Unable to disconnect from database server.", e);
                    }
                }
            } catch (SQLException e) {
                throw new AdminException(
                        "Unable to connect to database server: " + e.getMessage(), e);
            }

            State initialState = State.getState(getState());
            if (initialState.equals(State.Started)
                    || initialState.equals(State.Standby)) {
                setState(State.Stopped);

                boolean stopped = false;
                // Polls the state 12 times, 5 seconds apart, for at most 60 seconds.
                for (int i = 0; i < 12; i++) // 60 seconds tops.
                {
                    if (State.Stopped.toString().equals(getState())) {
                        stopped = true;
                        break;
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // Interruption ends the wait. Unless the server has already stopped, it is
                        // then reported as a failure.
                        break;
                    }
                }
                if (!stopped) {
                    throw new AdminException(
                            "Unable to stop the server - waited 60 seconds.");
                }
            }

            // put everything in place
            try {
                try {
                    // If the datasource file cannot be written, no other preferences have been
                    // changed yet.
                    DatasourceConfigFile.createDatasourceFile(specificDriverName,
                            n_hostName, n_hostPort, n_dbName, n_user, n_password,
                            n_addlSettings, pointbaseDataPath);
                } catch (ConfigException ce) {
                    throw new AdminException(
                            "Unable to update the datasource file.", ce);
                }
                updatePreference("db.host.name", n_hostName);
                updatePreference("db.host.port", n_hostPort);
                updatePreference("db.db.name", n_dbName);
                updatePreference("db.user", n_user);
                // A null value removes the preference, so a cleared password or setting does not
                // keep its old value.
                updatePreference("db.password", n_password);
                updatePreference("db.additional.settings", n_addlSettings);
                error = false; // all done!
            } finally {
                // restore prior state
                if (!initialState.equals(State.Stopped)) {
                    // The prior state is restored even if writing the configuration failed. A
                    // server that started Stopped is left stopped; one in Standby is started and
                    // put back in access-only mode.
                    setState(State.Started);
                    if (initialState.equals(State.Standby))
                        StateManager.getInstance().setServerAccessState(State.Standby);
                }
            }
        } finally {
            if (error) {
                // Only the driver preference is rolled back; it is the only one written before the
                // risky steps.
                updatePreference("db.driver.name", o_dbDriverName); // back to the old values.
            }
        }
    }

    /**
     * Drops and recreates the schema on the given connection. Both failure types become
     * AdminException with the same message.
     */
    private static void cleanDatabase(Connection conn) throws AdminException {
        try {
            DbUtils.deleteAndRecreateSchema(conn, false, true, true);
        } catch (SQLException e) {
            throw new AdminException("Unable to clean database", e);
        } catch (EspException e) {
            throw new AdminException("Unable to clean database", e);
        }
    }

    /**
     * Convenience method to either update or remove a preference
     * depending on whether the 'value' param is null.
     * 
     * @param key
     * @param value
     */
    private static void updatePreference(String key, String value) {
        // A null value removes the key instead of storing it.
        PreferencesManager prefMgr = new PreferencesManager();
        if (null == value) {
            prefMgr.removeDefaultPreference(key);
        } else {
            prefMgr.addDefaultPreference(key, value);
        }
    }

    /**
     * Returns the value of the first attribute whose name equals key. It returns null when attrs
     * is null, when no attribute matches, or when the match has no value.
     */
    private static String getAttributeValueByKey(Attribute[] attrs, String key) {
        // loop through all attributes to find attribute with desired key
        // NOTE: Might also return a NULL result if the Key was found but no value was set
        String returnValue = null;
        if (attrs != null) {
            for (Attribute attr : attrs) {
                if (attr.getName().equals(key)) {
                    returnValue = attr.getValue();
                    break;
                }
            }
        }
        return returnValue;
    }	
}
