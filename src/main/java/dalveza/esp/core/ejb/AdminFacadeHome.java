package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the server's AdminFacade, looked up as ejb/AdminFacade.
 */
public interface AdminFacadeHome extends EJBHome
{
	AdminFacadeRemote create() throws RemoteException, CreateException;
}
