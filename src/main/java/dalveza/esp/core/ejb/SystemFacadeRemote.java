package dalveza.esp.core.ejb;

import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

/**
 * The server's login sessions, server information and directory services.
 */
public interface SystemFacadeRemote extends EJBObject
{
	/**
	 * Opens a session for the credentials and returns its loginID.
	 */
	String login(Credentials credentials, LoginSession loginSession, boolean requiresAdmin) throws RemoteException, EspException;

	void logout(Credentials credentials) throws RemoteException;

	void forceLogouts(Credentials credentials, String[] loginIDs) throws RemoteException;

	/**
	 * Lists the open sessions, those of the given user only unless userShortName is null.
	 */
	LoginSession[] getLoginSessions(Credentials credentials, String userShortName) throws RemoteException;

	/**
	 * Returns the server's information as a Collection of Attribute.
	 */
	Collection getServerInfo(Credentials credentials) throws RemoteException;

	void addAuthIdentities(Credentials credentials, AuthenticationIdentity[] authIdents) throws RemoteException;

	/**
	 * Updates the named workgroups, all of them when workgroupNames is null, from the directory
	 * service mappings.
	 */
	void updateWorkgroupsFromMappings(Credentials credentials, String[] workgroupNames) throws RemoteException;
}
