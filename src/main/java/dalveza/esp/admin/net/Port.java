package dalveza.esp.admin.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Checks on TCP port numbers of this machine.
 */
public class Port
{
	public static boolean isLegal(int port) {
		return port >= 1 && port <= 65535;
	}

	/**
	 * A port is available when a server socket can bind it.
	 */
	public static boolean isAvailable(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns a port that is free now, as chosen by the system; -1 if none could be had.
	 */
	public static int randomAvailable() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			return -1;
		}
	}
}
