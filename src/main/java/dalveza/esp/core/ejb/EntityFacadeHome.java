package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the server's EntityFacade, looked up as ejb/EntityFacade.
 */
public interface EntityFacadeHome extends EJBHome
{
	EntityFacadeRemote create() throws RemoteException, CreateException;
}
