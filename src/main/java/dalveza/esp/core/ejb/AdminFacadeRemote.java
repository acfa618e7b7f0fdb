/*
 * Remote calls, obtained through AdminFacadeHome.create, that start, check and cancel datastore
 * operations, set the backup directory, schedule and count, reap logs and seats, and convert LDAP
 * users. Each spec argument is an Attribute array of names and values.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The server's datastore and maintenance jobs. The datastore operations run one at a time in the
 * background; checkDatastoreOperationStatus reports on the last one.
 */
public interface AdminFacadeRemote extends EJBObject
{
	/**
	 * The spec arrays come in this order: backup, repository, database, then options.
	 */
	void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] optionSpec) throws RemoteException;

	void moveRepository(Attribute[] repositorySpec, Attribute[] optionSpec) throws RemoteException;

	void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] optionSpec) throws RemoteException;

	Attribute[] checkDatastoreOperationStatus() throws RemoteException;

	void cancelDatastoreOperation() throws RemoteException;

	void backupDatastore(Attribute[] backupSpec, Attribute[] optionSpec) throws RemoteException;

	void setBackupDirectory(String directory) throws RemoteException;

	void setBackupSchedule(String schedule) throws RemoteException;

	void setMaxBackups(int numberOfBackups) throws RemoteException;

	void reapLogs() throws RemoteException;

	void reapSeats() throws RemoteException;

	/**
	 * Takes a password hash rather than a password, along with the caller's credentials.
	 */
	void convertLDAPUsers(String passwordHash, Credentials credentials) throws RemoteException;
}
