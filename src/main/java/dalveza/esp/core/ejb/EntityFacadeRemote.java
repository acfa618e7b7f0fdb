package dalveza.esp.core.ejb;

import javax.ejb.EJBObject;

/**
 * The server's entity facade.
 */
public interface EntityFacadeRemote extends EJBObject
{
}
