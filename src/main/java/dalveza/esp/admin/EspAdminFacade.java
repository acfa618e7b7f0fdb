package dalveza.esp.admin;

import dalveza.esp.admin.net.Port;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.core.ejb.AdminFacadeHome;
import dalveza.esp.core.ejb.AdminFacadeRemote;
import dalveza.esp.core.ejb.EntityFacadeHome;
import dalveza.esp.core.ejb.EntityFacadeRemote;
import dalveza.esp.core.ejb.SystemFacadeHome;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.db.DbManager;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.util.UUID;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.quartz.CronTrigger;

public class EspAdminFacade 
{
	public static final String SERVER_STATE_KEY = "esp.core.service.state";
	public static final String AUTOSTART_KEY = "esp.container.autostart";
	public static final String PORT_KEY = "esp.container.port";
	public static final String LOG_LEVEL_KEY = "esp.core.service.logging.level";
	public static final String LOG_LOCATION_KEY = "esp.core.service.logging.location";
	public static final String MAX_BACKUP_LOG_KEY = "esp.core.service.logging.maxBackupLogs";
	public static final String BACKUP_DIRECTORY_KEY = "esp.core.service.backup.directory";
	public static final String BACKUP_SCHEDULE_KEY = "esp.core.service.backup.schedule";
	public static final String MAX_BACKUP_KEY = "esp.core.service.backup.maxBackups";
	public static final String REPOSITORY_LOCATION_KEY = "esp.core.repository.location";
	public static final String BONJOUR_NAME_KEY = "esp.core.bonjour.name";
	public static final String LDAP_PASSWORD_KEY = "esp.core.service.ldap.password";
	public static final String COPY_PREFIX = "copy.";
	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	
	public static enum LoggingLevel { error, warn, info, debug }
	
	public static enum AutostartValue { enabled, disabled };

	public static enum SpecType
	{  
		backup,
		database,
		repository,
		options;
	}
	
	private Stack<String> loginIDs = new Stack<String>();

	/**
	 * getServerSettings
	 * <br/> Get the server settings as given by the server settings keys.
	 * @param parameters
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getServerSettings(Map<String, Object> parameters) throws AdminException 
	{
		Map<String, Object> serverSettings = new HashMap<String, Object>();

		// get the logging information
		serverSettings.put(LOG_LOCATION_KEY, ServerLoggingConfigurator.getLogDirectory());
		String numberOfLogs = null;
		try {
			numberOfLogs = Integer.toString(ServerLoggingConfigurator.getMaxBackupLogs());
		} catch(Exception e) {
			numberOfLogs = "error";
		}
		serverSettings.put(MAX_BACKUP_LOG_KEY, numberOfLogs);
		serverSettings.put(LOG_LEVEL_KEY, ServerLoggingConfigurator.getLoggingLevel());
		
		// get the port info
		Map<String, Integer> ports = SystemConfigurator.getPorts();
		for (String name : ports.keySet()) {
			String val = ports.get(name) > 0 ? ports.get(name).toString() : "error";
			serverSettings.put(name, val);
		}
		
		// get the server state and autostart info
		serverSettings.put(SERVER_STATE_KEY, SystemConfigurator.getState());
		serverSettings.put(AUTOSTART_KEY, SystemConfigurator.getAutostart());
		
		// get the server preference settings for the datastore
		PreferencesManager prefs = new PreferencesManager();
		serverSettings.put(BACKUP_DIRECTORY_KEY, prefs.getDefaultPreference("backup.dir"));
		serverSettings.put(BACKUP_SCHEDULE_KEY, prefs.getDefaultPreference("backup.schedule"));
		serverSettings.put(MAX_BACKUP_KEY, prefs.getDefaultPreference("backup.max.backups"));
		serverSettings.put(REPOSITORY_LOCATION_KEY, prefs.getDefaultPreference("vault.home"));
		serverSettings.put(BONJOUR_NAME_KEY, prefs.getDefaultPreference("server.bonjour.advertise.name"));
		
		return serverSettings;
	}
	
	/**
	 * addAuthIdents
	 * <br/> add the supplied server authentication identity.
	 * @param parameters
	 * @param authIdents
	 * @throws AdminException
	 */
	public void addAuthIdents(Map<String, Object> parameters, AuthenticationIdentity[] authIdents) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// perform login
		login(parameters, true);
		
		SystemFacadeRemote facade = getSystemFacade(parameters);
		try {
			facade.addAuthIdentities(createCredentials(parameters), authIdents);
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * getAdminLogTail
	 * <br/> get the tail of the admin logging output.
	 * @param parameters
	 * @return String
	 */
	public String getAdminLogTail(Map<String, Object> parameters) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// perform login
		login(parameters, true);
		
		try {
			return ServerLoggingConfigurator.getAdminLog();
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setServerState
	 * <br/> set the server state, as given by the admin tool user.
	 * @param parameters
	 * @param state
	 */
	public void setServerState(Map<String, Object> parameters, State state) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// perform login
		login(parameters, true);
		
		try {
			setServerStateEx(parameters, state);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setServerStateEx
	 * <br/> Extended version of set server state to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param state
	 */
	public void setServerStateEx(Map<String, Object> parameters, State state) throws AdminException {		
		SystemConfigurator.setState(state);
	}
	
	/**
	 * setAutostart
	 * <br/> set the autostart state of the server.
	 * @param parameters
	 * @param autostart
	 */
	public void setAutostart(Map<String, Object> parameters, AutostartValue autostart) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);

		// perform login
		login(parameters, true);
		
		try {
			setAutostartEx(parameters, autostart);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setAutostartEx
	 * <br/> Extended version of set autostart to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param autostart
	 * @throws AdminException
	 */
	public void setAutostartEx(Map<String, Object> parameters, AutostartValue autostart) throws AdminException
	{
		SystemConfigurator.setAutostart(autostart);
		
		// set autostart to be persistent
		PreferencesManager pm = new PreferencesManager();
		pm.addDefaultPreference(COPY_PREFIX + "esp.core.service.autostart", autostart.toString());
	}
		
		
	/**
	 * setPort
	 * <br/> set the given port type to the given port number.
	 * @param parameters
	 * @param type
	 * @param port
	 */
	public void setPort(Map<String, Object> parameters, PortType type, int port) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// perform login
		login(parameters, true);
		
		try {
			setPortEx(parameters, type, port, true);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setPortEx
	 * <br/> Extended version of set port to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param type
	 * @param port
	 * @param allowRestartIfNecessary
	 */
	public void setPortEx(Map<String, Object> parameters, PortType type, int port, boolean allowRestartIfNecessary) throws AdminException
	{
		SystemConfigurator.setPort(type, port, allowRestartIfNecessary);
		// set port to be persistent
		PreferencesManager pm = new PreferencesManager();
		pm.addDefaultPreference(COPY_PREFIX + PortType.propertyForValue(type), Integer.valueOf(port).toString());
	}
	
	/**
	 * getOpenPort
	 * <br/> return an open random port.
	 * @return int
	 */
	public int getOpenPort(){
		return Port.randomAvailable();
	}
	
	/**
	 * assertJBossPortsAvailable
	 * <br/> Verifies that primary and all secondary ports are available.
	 * <br/> Such check can occur whenever there is a restart necessary
	 * to determine whether a restart can proceed successfully.
	 * @throws AdminException if one or more of the ports are illegal or already in use.
	 * The message includes the enum keys for each of the ports that
	 * are not available.
	 */ 
	public void assertJBossPortsAvailable() throws AdminException {
		boolean pass = true;
		StringBuffer errorMessage = null;
		for (PortType portType : PortType.jbossPortTypes) {
			int portVal = SystemConfigurator.getPort(portType);
			if (!(Port.isLegal(portVal) && Port.isAvailable(portVal))) {
				if (pass) errorMessage = new StringBuffer();
				errorMessage.append(portType);
				errorMessage.append(", ");
				pass = false;
			}
		}
		if (!pass) {
			// remove trailing comma
			errorMessage.delete(errorMessage.length()-2, errorMessage.length()-1);
			throw new AdminException("The following port(s) are illegal or unavailable: " + errorMessage);
		} 
	}
	
	/**
	 * setLoggingLevel
	 * <br/> set the logging level for the server.
	 * @param parameters
	 * @param logLevel
	 */
	public void setLoggingLevel(Map<String, Object> parameters, LoggingLevel logLevel) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// perform login
		login(parameters, true);
		
		try {
			setLoggingLevelEx(parameters, logLevel);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setLoggingLevelEx
	 * <br/> Extended version of set logging level to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param logLevel
	 */
	public void setLoggingLevelEx(Map<String, Object> parameters, LoggingLevel logLevel) throws AdminException {
		ServerLoggingConfigurator.setLoggingLevel(logLevel);
		
		// set logging level as persistent
		PreferencesManager pm = new PreferencesManager();
		pm.addDefaultPreference(COPY_PREFIX + LOG_LEVEL_KEY, logLevel.toString());
	}
	
	/**
	 * setLogDirectory
	 * <br/> set the log directory for the server log files.
	 * @param parameters
	 * @param path
	 */
	public void setLogDirectory(Map<String, Object> parameters, String path) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// perform login
		login(parameters, true);
		
		try {
			setLogDirectoryEx(parameters, path);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setLogDirectoryEx
	 * <br/> Extended version of set log directory to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param path
	 */
	public void setLogDirectoryEx(Map<String, Object> parameters, String path) throws AdminException
	{
		ServerLoggingConfigurator.setLogDirectory(path);
		
		// set log directory as persistent
		PreferencesManager pm = new PreferencesManager();
		pm.addDefaultPreference(COPY_PREFIX + LOG_LOCATION_KEY, path);
	}
	
	/**
	 * setMaxBackupLogs
	 * <br/> set the max number of backups logs that are to be left in store.
	 * @param parameters
	 * @param numberOfLogs
	 */
	public void setMaxBackupLogs(Map<String, Object> parameters, int numberOfLogs) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// perform login
		login(parameters, true);
		
		try {
			setMaxBackupLogsEx(parameters, numberOfLogs);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setMaxBackupLogsEx
	 * <br/> Extended version of set max backups logs to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param numberOfLogs
	 */
	public void setMaxBackupLogsEx(Map<String, Object> parameters, int numberOfLogs) throws AdminException
	{
		ServerLoggingConfigurator.setMaxBackupLogs(numberOfLogs);
		
		// set max number of backup logs as persistent
		PreferencesManager pm = new PreferencesManager();
		pm.addDefaultPreference(COPY_PREFIX + MAX_BACKUP_LOG_KEY, Integer.valueOf(numberOfLogs).toString());
	}
	
	/**
	 * setServerSettings
	 * <br/> Takes in a Map of server settings and applies those settings.
	 * @param parameters
	 * @param settings
	 * @throws AdminException
	 */
	public void setServerSettings(Map<String, Object> parameters, Map settings) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// perform login
		login(parameters, true);
		
		try {
			// nothing to set
			if (null == settings) return;
			
			setServerSettingsEx(parameters, settings, true /* allow restart if necessary */);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setServerSettingsEx
	 * <br/> Extended version of set server settings to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param settings
	 * @param allowRestartIfNecessary
	 */
	private void setServerSettingsEx(Map<String, Object> parameters, Map settings, boolean allowRestartIfNecessary) throws AdminException
	{
		// can collect AdminExceptions because they represent
		// user error that should be corrected at remote level
		Collection<Exception> exceptions = new ArrayList<Exception>();
		
		// Check for duplicate port values before processing actual new-port requests
		assertNewPortsHaveNoDuplicates(settings);
		
		for(Iterator iter = settings.keySet().iterator(); iter.hasNext();) {
			String key = (String)iter.next();
			if (key == null) continue;
			
			String value = (String)settings.get(key);
			if (value == null) continue;
			
			if (key.equals(LOG_LOCATION_KEY)) {
				try {
					setLogDirectoryEx(parameters, value);
				} catch (AdminException e) { exceptions.add(e); }
			} else if (key.equals(MAX_BACKUP_LOG_KEY)) {
				try {	
					setMaxBackupLogsEx(parameters, Integer.parseInt(value));
				} catch (AdminException e) { exceptions.add(e);
				} catch (NumberFormatException nfe) { exceptions.add(new AdminException("The Retained server log value must be a positive integer.")); }
			} else if (key.equals(LOG_LEVEL_KEY)) {
				LoggingLevel loggingLevel = null;
				try {
					loggingLevel = LoggingLevel.valueOf(value.toLowerCase());
				} catch (Exception e) {
					exceptions.add(new AdminException("Specified logging level value is not valid.", e));
					continue;
				}
				try {
					setLoggingLevelEx(parameters, loggingLevel);
				} catch (AdminException e) { exceptions.add(e); }
			} else if (key.equals(SERVER_STATE_KEY)) {
				State serverState = null;
				try {
					serverState = State.getState(value.toLowerCase());
				} catch (Exception e) {
					exceptions.add(new AdminException("Specified server state value is not valid.", e));
					continue;
				}
				try {
					setServerStateEx(parameters, serverState);
				} catch (AdminException e) { exceptions.add(e); }
			} else if (key.equals(AUTOSTART_KEY)) {
				AutostartValue autostartValue = null;
				try {
					autostartValue = AutostartValue.valueOf(value.toLowerCase());
				} catch (Exception e) {
					exceptions.add(new AdminException("Specified autostart value is not valid.", e));
					continue;
				}
				try {
					setAutostartEx(parameters, autostartValue);
				} catch (AdminException e) { exceptions.add(e); }					
			} else if (key.equals(BACKUP_DIRECTORY_KEY)) {
				try {
					setBackupDirectoryEx(parameters, value);
				} catch (AdminException e) { exceptions.add(e); }
			} else if (key.equals(BACKUP_SCHEDULE_KEY)) {
				try {
					setBackupScheduleEx(parameters, value);
				} catch (AdminException e) { exceptions.add(e); }
			} else if (key.equals(MAX_BACKUP_KEY)) {
				try {
					setMaxBackupsEx(parameters, Integer.parseInt(value));
				} catch (AdminException e) { exceptions.add(e);
				} catch (NumberFormatException nfe) { exceptions.add(new AdminException("Retained backups must be a positive integer.")); }
			} else if (key.equals(BONJOUR_NAME_KEY)) {
				try {
					setServerNameEx(parameters, value);
				} catch (AdminException e) { exceptions.add(e); }					
			} else if (PortType.isValidType(key)) {
				// In the event that a port is illegal (e.g. float) an error is collected.
				// allowRestartIfNecessary is passed through; 'false' preserves the server state.
				try {
					setPortEx(parameters, PortType.valueForProperty(key), Integer.parseInt(value), allowRestartIfNecessary);
				} catch (AdminException e) { exceptions.add(e);
				} catch (NumberFormatException nfe) { exceptions.add(new AdminException("The port number value must be an integer between 1 and 65535")); }
			}
		}
		
		// if we have exceptions...
		if (!exceptions.isEmpty()) {
			// transform list of exceptions into an admin exception
			StringBuffer sb = new StringBuffer();
			for (Exception exception : exceptions) {
				sb.append(exception.getMessage());
				sb.append("\n");
			}
			throw new AdminException(sb.toString());
		}
	}
	
	public void restoreServerSettings(Map<String, Object> parameters) throws AdminException
	{
		Map<String, String> settings = new HashMap<String, String>();
		
		PreferencesManager pm = new PreferencesManager();
		Map<String, String> prefs = pm.getDefaultPreferences();
		
		for (String key : prefs.keySet())
		{
			if (false == key.startsWith(COPY_PREFIX)) continue;
			
			String value = prefs.get(key);
			
			if (null == value) continue;
			
			if (key.equals(COPY_PREFIX + "esp.core.service.autostart")) {
				settings.put(AUTOSTART_KEY, value);
			} else if (key.equals(COPY_PREFIX + LOG_LEVEL_KEY)) {
				settings.put(LOG_LEVEL_KEY, value);
			} else if (key.equals(COPY_PREFIX + LOG_LOCATION_KEY)) {
				settings.put(LOG_LOCATION_KEY, value);
			} else if (key.equals(COPY_PREFIX + MAX_BACKUP_LOG_KEY)) {
				settings.put(MAX_BACKUP_LOG_KEY, value);
			} else {
				String portName = key.substring(COPY_PREFIX.length());
	
				if (PortType.isValidType(portName))
				{	
					settings.put(portName, value);
				}
			}
    	}
		
		// Only set if something found to set
		if (0 != settings.size()) {
			// Use the setter without restarts so the server state is preserved
			setServerSettingsEx(parameters, settings, false /* do not allow restart */);
		}
	}
	
	/**
	 * assertNewPortsHaveNoDuplicates.
	 * Check to see whether there are any duplicate ports set locally on this server.
	 * The current port values are overlaid with the new port values from the settings,
	 * then the combined values are checked for duplicates.
	 */
	public void assertNewPortsHaveNoDuplicates(Map settings) throws AdminException {
		if (null == settings || settings.size() == 0) return;
		Map<String, Integer> ports = null;
		for(Iterator iter = settings.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			if (key == null) continue;
			String value = (String) settings.get(key);
			if (value == null) continue;
			// FIRST filter out values that are important but not ports
			if (!PortType.isValidType(key)) continue;
			if (null == ports) {
				ports = SystemConfigurator.getPorts();
			}
			// a value that is not an integer is collected as an error by setServerSettingsEx
			try { ports.put(key, new Integer(value)); } catch (NumberFormatException nfe) { continue; }
		}
		if (null != ports) {
			Set<Integer> portNums = new HashSet<Integer>();
			for (String k:ports.keySet()) {
				if (!portNums.add(ports.get(k)))
					throw new AdminException("There is more than one port set to bind to " + ports.get(k));
			}
		}
	}
	
	/**
	 * restoreDatastore
	 * <br/> restore the database to the given backup file, using other appropriate attributes.
	 * @param parameters
	 */
	public void restoreDatastore(Map<String, Object> parameters) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// get each particular spec passed in from the public interface
		Attribute[] backupSpec = getSpecByKey(parameters, SpecType.backup, false);
		Attribute[] repositorySpec = getSpecByKey(parameters, SpecType.repository, true);
		Attribute[] databaseSpec = getSpecByKey(parameters, SpecType.database, true);
		Attribute[] optionSpec = getSpecByKey(parameters, SpecType.options, true);
		
		// perform login
		login(parameters, true);
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.restoreDatastore(backupSpec, repositorySpec, databaseSpec, optionSpec);
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}

	
	/**
	 * moveRepository
	 * <br/> Move the vault to the specified disk location
	 * @param parameters
	 */
	public void moveRepository(Map<String, Object> parameters) throws AdminException {
		
		// verify parameter map
		verifyParameters(parameters);
		
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// get the particular spec passed in from the public interface
		Attribute[] repositorySpec = getSpecByKey(parameters, SpecType.repository, false);
		Attribute[] optionSpec = getSpecByKey(parameters, SpecType.options, true);
		
		// perform login
		login(parameters, true);
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.moveRepository(repositorySpec, optionSpec);
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	
	/**
	 * createDatastore
	 * <br/> Create the db schema with the given attributes.
	 * @param parameters
	 */
	public void createDatastore(Map<String, Object> parameters) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// get the particular spec passed in from the public interface
		Attribute[] databaseSpec = getSpecByKey(parameters, SpecType.database, true);
		Attribute[] repositorySpec = getSpecByKey(parameters, SpecType.repository, true);
		Attribute[] optionSpec = getSpecByKey(parameters, SpecType.options, true);
		
		// perform login
		login(parameters, true);
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.createDatastore(repositorySpec, databaseSpec, optionSpec);
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * checkDatastoreOperationStatus
	 * <br/> Check a long-running operation's status
	 * @param parameters
	 */
	public Map<String, String> checkDatastoreOperationStatus(Map<String, Object> parameters) throws AdminException {
		
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		
		Map<String, String> result = new HashMap<String, String>();
		try {
			Attribute[] attrs = facade.checkDatastoreOperationStatus();
			for (Attribute attribute : attrs) {
				result.put(attribute.getName(), attribute.getValue());
			}
			return result;
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} 
	}
	
	/**
	 * cancelDatastoreOperation
	 * <br/> Cancel a long-running operation
	 * @param parameters
	 */
	public void cancelDatastoreOperation(Map<String, Object> parameters) throws AdminException {
		
		// verify parameter map
		verifyParameters(parameters);
		
		// perform login
		login(parameters, true);
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// Call the server itself
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.cancelDatastoreOperation();
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * backupDatastore
	 * <br/> Backup the datastore to the location given as in file system as a formatted Attribute list.
	 * @param parameters
	 */
	public void backupDatastore(Map<String, Object> parameters) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		Attribute[] backupSpec = getSpecByKey(parameters, SpecType.backup, true);
		Attribute[] optionSpec = getSpecByKey(parameters, SpecType.options, true);
		
		// make sure that server is started
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// perform login
		login(parameters, true);
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.backupDatastore(backupSpec, optionSpec);
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setBackupDirectory
	 * <br/> set the directory that where the periodic backups are made.
	 * @param parameters
	 * @param directory
	 */
	public void setBackupDirectory(Map<String, Object> parameters, String directory) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// sanity check command parameter to make sure that directory exists and is writeable
		if (directory == null)
			throw new AdminException("backup directory parameter must not be null.");
		File file = new File(directory);
		if (!(file.exists() || file.mkdirs()))
			throw new AdminException(file.getAbsolutePath() + " does not exist and could not be created.");
		if (!file.isDirectory())
			throw new AdminException(directory + " is not a legal directory.");
		if (!file.canWrite())
			throw new AdminException(directory + " is not a writeable directory.");
		
		// perform login
		login(parameters, true);
		
		try {
			// set the backup directory
			setBackupDirectoryEx(parameters, directory);
		} finally {
			logout(parameters); 
		}
	}
	
	/**
	 * setBackupDirectoryEx
	 * <br/> Extended version of set backup to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param directory
	 */
	public void setBackupDirectoryEx(Map<String, Object> parameters, String directory) throws AdminException
	{
		// set the backup path into preferences
		PreferencesManager prefs = new PreferencesManager();
		prefs.addDefaultPreference("backup.dir", directory);
		
		// set backup path on the server
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.setBackupDirectory(directory);
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		}
	}
	
	/**
	 * setBackupSchedule
	 * <br/> set the cron expression by which the periodic backups are made.
	 * @param parameters
	 * @param schedule
	 */
	public void setBackupSchedule(Map<String, Object> parameters, String schedule) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// sanity check command parameter to make sure that schedule is legal
		if (!validateSchedule(schedule))
			throw new AdminException(schedule + " is not a legal schedule string (must adhere to cron expression syntax).");
		
		// perform login
		login(parameters, true);
		
		try {
			setBackupScheduleEx(parameters, schedule);
		} finally {
			logout(parameters); 
		}
	}
	
	/**
	 * setBackupScheduleEx
	 * <br/> Extended version of set backup schedule to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param schedule
	 */
	public void setBackupScheduleEx(Map<String, Object> parameters, String schedule) throws AdminException
	{
		// set the backup schedule into preferences
		PreferencesManager prefs = new PreferencesManager();
		prefs.addDefaultPreference("backup.schedule", schedule);
		
		// set backup schedule on the server
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.setBackupSchedule(schedule);
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		}
	}
	
	/**
	 * validateSchedule
	 * <br/> Check that given cron expression is legal (an empty string is accepted).
	 * @param cronExpression
	 * @return boolean
	 */
	private boolean validateSchedule(String cronExpression)
	{
		if (cronExpression.equals("")) return true;
		
		try {
			CronTrigger cronTrigger = new CronTrigger();
			cronTrigger.setCronExpression(cronExpression);
		} catch(ParseException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * setMaxBackups
	 * <br/> Set the max number of backups for a given backup location.
	 * @param parameters
	 * @param numberOfBackups
	 */
	public void setMaxBackups(Map<String, Object> parameters, int numberOfBackups) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// sanity check command parameter to make sure that it is a positive integer
		if (numberOfBackups <= 0)
			throw new AdminException("Retained backups must be a positive integer.");
		
		// perform login
		login(parameters, true);
		
		try {
			setMaxBackupsEx(parameters, numberOfBackups);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setMaxBackupsEx
	 * <br/> Extended version of set max backups to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param numberOfBackups
	 */
	public void setMaxBackupsEx(Map<String, Object> parameters, int numberOfBackups) throws AdminException
	{
		// set the max number of backups into preferences
		PreferencesManager prefs = new PreferencesManager();
		String maxBackupsAsString = Integer.valueOf(numberOfBackups).toString();
		prefs.addDefaultPreference("backup.max.backups", maxBackupsAsString);
		
		// set number of backups on the server
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.setMaxBackups(numberOfBackups);
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		}
	}
	
	/**
	 * forceLogouts
	 * <br/> force the logout of users that correspond to the list of requested logout.
	 * The loginIds of these users were gotten from a previous 'getLogins' call.
	 * @param loginIds
	 */
	public void forceLogouts(Map<String, Object> parameters, Set<String> loginIds) throws AdminException {
		// verify parameter map
		verifyParameters(parameters);
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// perform login
		login(parameters, false);

		SystemFacadeRemote facade = getSystemFacade(parameters);
		try {
			facade.forceLogouts(createCredentials(parameters), loginIds.toArray(new String[loginIds.size()]));
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * getLogins
	 * <br/> Returns the current login sessions.
	 * @param parameters
	 * @return loginSessions
	 */
	public LoginSession[] getLogins(Map<String, Object> parameters) throws AdminException
	{
		// verify parameter map
		verifyParameters(parameters);
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// perform login
		login(parameters, false);
		
		SystemFacadeRemote facade = getSystemFacade(parameters);
		LoginSession[] loginSessions = null;
		try {
			loginSessions = facade.getLoginSessions(createCredentials(parameters), null);	
		} catch(RemoteException re) {
			throw new AdminException(re);
		} finally {
			logout(parameters);
		}
		return loginSessions;
	}
	
	/**
	 * getServerInfo
	 * <br/> Returns various server properties as attributes.
	 * @param parameters
	 * @return Attribute[]
	 */
	public Attribute[] getServerInfo(Map<String, Object> parameters) throws AdminException
	{
		// verify parameter map
		verifyParameters(parameters);
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// perform login
		login(parameters, false);
		
		SystemFacadeRemote facade = getSystemFacade(parameters);
		Attribute[] retVal = null;
		try {
			Collection serverInfo = facade.getServerInfo(createCredentials(parameters));
			retVal = (Attribute[])serverInfo.toArray(new Attribute[serverInfo.size()]);
		} catch(RemoteException re) {
			throw new AdminException(re);
		} finally {
			logout(parameters);
		}
		return retVal;
	}
	
	/**
	 * setServerName
	 * <br/> Set the bonjour server name.
	 * @param parameters
	 * @param bonjourName
	 */
	public void setServerName (Map<String, Object> parameters, String bonjourName) throws AdminException
	{
		// see if name is ok to set
		if (bonjourName == null)
			throw new AdminException("The server name must be non-null and less than 64 bytes long.");
		
		if (bonjourName.contains("."))
			throw new AdminException("The server name must be non-null and less than 64 bytes long.");
		
		byte[] bytes = null;
		try {
			bytes = bonjourName.getBytes("UTF-8");
		} catch(UnsupportedEncodingException uee) {
			bytes = bonjourName.getBytes();
		}
		if (bytes == null)
			throw new AdminException("The server name must be non-null and less than 64 bytes long.");
		if (bytes.length >= 64)
			throw new AdminException("The server name must be non-null and less than 64 bytes long.");

		// perform login
		login(parameters, true);
		
		try {
			setServerNameEx(parameters, bonjourName);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * setServerNameEx
	 * <br/> Extended version of set server name to reduce overhead on login/logout.
	 * <br/> NOTE: Assumes that a successful call to 'login' has been completed,
	 * <br/> and requires that the subsequent call to logout be executed outside this method.
	 * @param parameters
	 * @param bonjourName
	 */
	public void setServerNameEx(Map<String, Object> parameters, String bonjourName) throws AdminException
	{		
		PreferencesManager preferences = new PreferencesManager();
		preferences.addDefaultPreference("server.bonjour.advertise.name", bonjourName);
	}
	
	/**
	 * addSerialNumber,
	 * <br/> adds the serial number through the license manager.
	 * @param serialNumber
	 */
	public void addSerialNumber(Map<String, Object> parameters, String serialNumber) throws AdminException
	{
		// login
		login(parameters, true);
		
		try {
			ProductImplLookup.getLicenseManagerIF().addSerialNumber(serialNumber);
		} catch (SerialNumberException e) {
			throw new AdminException(e);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * deleteSerialNumber,
	 * <br/> removes the given serial number through the license manager.
	 * @param serialNumber
	 */
	public void deleteSerialNumber(Map<String, Object> parameters, String serialNumber) throws AdminException
	{
		// login
		login(parameters, true);
		
		try {
			ProductImplLookup.getLicenseManagerIF().deleteSerialNumber(serialNumber);
		} catch (SerialNumberException e) {
			throw new AdminException(e);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * reapLogs
	 * <br/> Invoke maintenance to reap old log entries.
	 * @param parameters
	 */
	public void reapLogs(Map<String, Object> parameters) throws AdminException {
				
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// perform login
		login(parameters, true);
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.reapLogs();
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * reapSeats
	 * <br/> Invoke maintenance to reap old seats.
	 * @param parameters
	 */
	public void reapSeats(Map<String, Object> parameters) throws AdminException {
		
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		// perform login
		login(parameters, true);
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.reapSeats();
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * getLicenses,
	 * <br/> Get the licenses from the license manager.
	 * @return Collection<License>
	 * @throws AdminException
	 */
	public Collection<License> getLicenses(Map<String, Object> parameters) throws AdminException
	{
		// login
		login(parameters, true);
		
		try {
			return ProductImplLookup.getLicenseManagerIF().getLicenses();
		} catch (SerialNumberException e) {
			throw new AdminException(e);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * directoryServiceUpdate,
	 * <br/> Updates the workgroups from the directory service mappings.
	 * @param parameters
	 * @throws AdminException
	 */
	public void directoryServiceUpdate(Map<String, Object> parameters) throws AdminException
	{
		// verify parameter map
		verifyParameters(parameters);
		
		// login
		login(parameters, true);
		
		SystemFacadeRemote facade = getSystemFacade(parameters);
		Credentials creds = createCredentials(parameters);
		try {
			facade.updateWorkgroupsFromMappings(creds, null);
			
		} catch (Exception e) {
			throw new AdminException(e);
		} finally {
			logout(parameters);
		}
	}
	
	/**
	 * configureKerberos,
	 * <br/> Stub: only verifies the parameters and logs in and out.
	 * @param parameters
	 * @throws AdminException
	 */
	public void configureKerberos(Map<String, Object> parameters) throws AdminException
	{
		// INTENTIONAL STUB
		//
		// verify parameter map
		verifyParameters(parameters);
		
		// login
		login(parameters, true);
		
		// logout
		logout(parameters);
	}
		
	/**
	 * convertLDAPUsers,
	 * <br/> asks the server to convert the LDAP users, passing the MD5 hash of the given LDAP password.
	 * @param parameters
	 * @throws AdminException
	 */
	public void convertLDAPUsers(Map<String, Object> parameters) throws AdminException
	{
		// check server state
		if (!isStartedOrStandby())
			throw new AdminException("The server must be started in order to perform this operation.");
		
		String password = (String)parameters.get(LDAP_PASSWORD_KEY);
		if (null == password || password.length() == 0)
			throw new AdminException(LDAP_PASSWORD_KEY + " parameter cannot be null or empty.");
		
		// perform login
		login(parameters, true);
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		try {
			facade.convertLDAPUsers(getPasswordHash(password), createCredentials(parameters));
		} catch(RemoteException re) {
			throw new AdminException("An unexpected error has occurred: " + re.getMessage(), re);
		} finally {
			logout(parameters);
		}
	}
	
	private static Context getContext(Map<String, Object> parameters) throws AdminException
	{
		Properties env = new Properties();
		env.put(Context.PROVIDER_URL, "jnp://127.0.0.1" + ":" + SystemConfigurator.getCurrentJnpPort());
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		env.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		
		try {
			return new InitialContext(env);
		} catch (NamingException e) {
			throw new AdminException(e);
		}
	}
	
	public static AdminFacadeRemote getAdminFacade(Map<String, Object> params) throws AdminException
	{
		Context context = getContext(params);
        
		try {
			Object object = context.lookup("ejb/AdminFacade");
			AdminFacadeHome adminFacadeHome = (AdminFacadeHome)PortableRemoteObject.narrow(object, AdminFacadeHome.class);
			return adminFacadeHome.create();
		} catch (RemoteException e) {
			throw new AdminException(e);
		} catch (NamingException e) {
			throw new AdminException(e);
		} catch (CreateException e) {
			throw new AdminException(e);
		}
	}
	
	public static EntityFacadeRemote getEntityFacade(Map<String, Object> params) throws AdminException
	{	
		Context context = getContext(params);
		try {
			Object object = context.lookup("ejb/EntityFacade");
			EntityFacadeHome entityFacadeHome = (EntityFacadeHome)PortableRemoteObject.narrow(object, EntityFacadeHome.class);
			return entityFacadeHome.create();
		} catch (RemoteException e) {
			throw new AdminException(e);
		} catch (NamingException e) {
			throw new AdminException(e);
		} catch (CreateException e) {
			throw new AdminException(e);
		}
	}
	
	public static SystemFacadeRemote getSystemFacade(Map<String, Object> params) throws AdminException
	{		
		Context context = getContext(params);
		try {
			Object object = context.lookup("ejb/SystemFacade");
			SystemFacadeHome systemFacadeHome = (SystemFacadeHome)PortableRemoteObject.narrow(object, SystemFacadeHome.class);
			return systemFacadeHome.create();
		} catch (NamingException e) {
			throw new AdminException(e);
		} catch (RemoteException e) {
			throw new AdminException(e);
		} catch (CreateException e) {
			throw new AdminException(e);
		}	
	}
	
	public void login(Map<String, Object> parameters, boolean requiresAdmin) throws AdminException {
		
		if (isStartedOrStandby()) {
			// If the system is 'live', log in through the system facade.
			SystemFacadeRemote systemFacade = getSystemFacade(parameters);
			try {
				Credentials credentials = createCredentials(parameters);
				loginIDs.push(systemFacade.login(credentials, createLoginSession(parameters), requiresAdmin));
			} catch(EspException e) {
				if (e instanceof InsufficientPrivilegesException)
					throw new AdminException("Insufficient privileges.");
				else if (e.getMessage().contains("Cannot open connection"))
					throw new AdminException("There was a database error.");
				else
					throw new AdminException(e.getMessage());
			} catch (RemoteException e) {
				if ((e.getCause() instanceof InsufficientPrivilegesException) && requiresAdmin) 
					throw new AdminException("Insufficient privileges.", e);
				else if (e.getCause() instanceof InvalidCredentialsException) 
						throw new AdminException("Invalid Credentials.", e);
				else if (e.getMessage().contains("GenericJDBCException"))
						throw new AdminException("There was a database error.");
				else
					throw new AdminException(e.getMessage(), e);
			}
		} else {
			// If the system is 'not live', check the credentials
			// directly against the database
			dbLogin(parameters);
		}
	}

	private void dbLogin(Map<String, Object> parameters) throws AdminException
	{		
		DbManager dbManager = null;

		String userName = (String)parameters.get(USERNAME_KEY);
		String passwordHash = getPasswordHash((String)parameters.get(PASSWORD_KEY));
		
		try {
			dbManager = new DbManager(null);
		
			// 1 = success, 0 = insufficient privileges, -1 = invalid credentials
			int result = dbManager.checkAdminCreds(userName, passwordHash);
			if (result == 1)
				return;
			else if (result == 0)
				throw new AdminException("Insufficient privileges.");
			else if (result == -1)
				throw new AdminException("Invalid username or password.");
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new AdminException(e);
		} finally {
			if (dbManager != null) {
				try {
					dbManager.cleanup();
				} catch (SQLException sqle) {
					sqle.printStackTrace(System.err);
				}
			}
		}
	}
	
	public void logout(Map<String, Object> parameters) {
		
		if (isStartedOrStandby()) { // If the service is currently up, log out through the system facade
			try {
		        SystemFacadeRemote systemFacade = getSystemFacade(parameters);
		        systemFacade.logout(createCredentials(parameters));
			} catch (Throwable t) {
				System.err.println("WARNING: The operation completed but there was an error logging out: " + t.getMessage());
			} finally {
				if (!loginIDs.empty())
					loginIDs.pop();
			}
		} else {
			// Logging out from the DB is a no-op
		}
	}

	public void configureExternalDb(Map<String, Object> parameters) throws AdminException
	{
		// verify parameter map
		verifyParameters(parameters);
		
		Attribute[] databaseSpec = getSpecByKey(parameters, SpecType.database, true);
		Attribute[] optionSpec = getSpecByKey(parameters, SpecType.options, true);
		
		// perform login
		login(parameters, true);
		
		try {
			SystemConfigurator.configureExternalDb(databaseSpec, optionSpec);
		} finally {
			// perform logout
			logout(parameters);
		}
	}

	private Credentials createCredentials(Map<String, Object> parameters)
	{		
		Credentials creds = new Credentials();
		List<Attribute> attributes = new ArrayList<Attribute>();
		
		Attribute user = new Attribute();
		user.setName("credentials.esp.user.name");
		user.setValue((String)parameters.get(USERNAME_KEY));
		attributes.add(user);
		
		Attribute group = new Attribute();
		group.setName("credentials.esp.group.name");
		group.setValue("esp.default.all-users");
		attributes.add(group);
		
		Attribute password = new Attribute();
		password.setName("credentials.esp.password");
		password.setValue(getPasswordHash((String)parameters.get(PASSWORD_KEY)));
		attributes.add(password);
		
		if (!loginIDs.empty()) {
			Attribute login = new Attribute();
			login.setName("credentials.esp.loginID");
			login.setValue(loginIDs.peek());
			attributes.add(login);
		}
		
		creds.setAttributes(attributes.toArray(new Attribute[attributes.size()]));
		
		return creds;
	}
	
	private LoginSession createLoginSession(Map<String, Object> parameters)
	{
		// Create the login session parameters: 127.0.0.1 for the IP address and
		// a random UUID for the machine-uuid.
		LoginSession ls = new LoginSession();
		ls.setUserShortName((String)parameters.get(USERNAME_KEY));
		
		ls.setMachineUUID(new UUID().toString());
		ls.setMachineIP("127.0.0.1");
        
		return ls;
	}
	
	/**
	 * Gets the lowercase hex MD5 hash for a given string
	 */
	final static String getPasswordHash(String password)
	{	
		if (password == null)
			password = "";
		
		String passwordHash = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes());
			byte[] hashBytes = md.digest();
		
			StringBuffer hash = new StringBuffer(hashBytes.length * 2);
			
			for (byte hashByte : hashBytes) {
				hash.append(toHexChar((hashByte >>> 4) & 0x0F));
				hash.append(toHexChar(hashByte & 0x0F));
			}
				
			passwordHash = hash.toString();
			
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return passwordHash;
	}
	
	private static char toHexChar(int nibble)
	{
		char retVal = '.';
		
		if (0 <= nibble && nibble <= 9)
			retVal = (char)('0' + nibble);
		else
			retVal = (char)('a' + (nibble - 10));
		
		return retVal;
	}
	
	private boolean isStarted()
	{
		String state = SystemConfigurator.getState();
		if ("started".equals(state))
			return true;
		return false;
	}
	
	private boolean isStartedOrStandby()
	{
		String state = SystemConfigurator.getState();
		if ("started".equals(state) || "standby".equals(state))
			return true;
		return false;
	}
	
	private void verifyParameters(Map<String, Object> parameters) throws AdminException {

		String userName = (String)parameters.get(USERNAME_KEY);
		if (null == userName || "".equals(userName))
			throw new AdminException("User missing");
		
	}
	
	private Attribute[] getSpecByKey(Map<String, Object> parameters, SpecType key, boolean nullable) throws AdminException { 
		
		Object value = parameters.get(key.toString());
		Attribute[] spec;
		
		if (null == value) {
			spec = null;
		} else {
			@SuppressWarnings("unchecked") List<Attribute> attributeList = (List<Attribute>)value;
			spec = attributeList.toArray(new Attribute[attributeList.size()]);
		}
		
		if (nullable || null != spec)
			return spec;
		switch(key) {
		case database : throw new AdminException("No database spec was specified.");
		case repository : throw new AdminException("No repository spec was specified.");
		case backup : throw new AdminException("No backup spec was specified.");
		case options : throw new AdminException("No backup spec was specified.");
		default : throw new AdminException("There was an error parsing the parameters from the properties file.");
		}
	}
}
