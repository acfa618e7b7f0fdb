/*
 * Serializable bean for one login session, holding the user's short name, the machine's UUID and
 * IP address, and the login ID. Each field is set and read only through its own getter and setter,
 * with no checks, so any of them may be null.
 */
package dalveza.esp.dto;

import java.io.Serializable;

/**
 * A user's session on the server; the server gives it the loginID that forceLogouts takes.
 */
public class LoginSession implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userShortName;
	private String machineUUID;
	private String machineIP;
	private String loginID;

	public String getUserShortName() {
		return userShortName;
	}

	public void setUserShortName(String userShortName) {
		this.userShortName = userShortName;
	}

	public String getMachineUUID() {
		return machineUUID;
	}

	public void setMachineUUID(String machineUUID) {
		this.machineUUID = machineUUID;
	}

	public String getMachineIP() {
		return machineIP;
	}

	public void setMachineIP(String machineIP) {
		this.machineIP = machineIP;
	}

	public String getLoginID() {
		return loginID;
	}

	public void setLoginID(String loginID) {
		this.loginID = loginID;
	}
}
