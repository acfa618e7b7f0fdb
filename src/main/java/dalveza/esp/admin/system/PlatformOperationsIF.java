package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import java.io.IOException;

import javax.resource.NotSupportedException;

/**
 * The platform's own way of starting and stopping the server and the admin server, and of
 * setting whether the server starts when the machine does.
 */
public interface PlatformOperationsIF
{
	void startServer() throws IOException, AdminException;

	void stopServer() throws IOException, AdminException;

	void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException;

	String getAutostart() throws IOException, AdminException;

	void startAdminServer() throws IOException, AdminException;

	void stopAdminServer() throws IOException, AdminException;

	void setAdminServerPort(int portNumber) throws IOException, AdminException, NotSupportedException;
}
