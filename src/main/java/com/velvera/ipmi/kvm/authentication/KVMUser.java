/*
 * Holds an immutable user name and password pair; both values are fixed at construction.
 */
package com.velvera.ipmi.kvm.authentication;

/**
 * A one-time KVM login handed out by the BMC.
 */
public class KVMUser {
	private final String username;
	private final String password;

	public KVMUser(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
