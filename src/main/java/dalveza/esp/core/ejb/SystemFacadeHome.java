package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the server's SystemFacade, looked up as ejb/SystemFacade.
 */
public interface SystemFacadeHome extends EJBHome
{
	SystemFacadeRemote create() throws RemoteException, CreateException;
}
