/*
 * Holds the BMC address and credentials as plain mutable properties; each stays null until its
 * setter is called.
 */
package com.velvera.ipmi;

/**
 * The BMC address and the credentials used on it.
 */
public class IPMIInterfaceConfig {
	private String ip;
	private String userName;
	private String password;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
