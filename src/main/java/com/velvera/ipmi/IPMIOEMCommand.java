/*
 * Sends data-less OEM requests for clearing the event log and reading two yes/no flags; the flag
 * readers look only at the first data byte.
 */
package com.velvera.ipmi;

/**
 * OEM commands of the BMC.
 */
public class IPMIOEMCommand extends IPMICommand {
	private static final int CLEAR_SYSLOG = 0x73;
	private static final int GET_SYSTEM_LOCKDOWN = 0x74;
	private static final int GET_PRODUCT_KEY_ACTIVATION = 0x75;

	public IPMIOEMCommand(IPMIInterface ipmiInterface) {
		super(ipmiInterface);
	}

	/**
	 * Empties the MEL of the BMC.
	 * 
	 * @return true if the BMC cleared it, otherwise false.
	 */
	public boolean clearSyslog() {
		try {
			// Any IPMIException here, including a missing session, is printed and reported as
			// false.
			send(IPMIInterface.NETFN_OEM, CLEAR_SYSLOG);
			return true;
		} catch (IPMIException e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	public boolean isSystemLockdown() throws IPMIException {
		// Only a first byte of exactly 1 counts as true, so 2 reads as false.
		return send(IPMIInterface.NETFN_OEM, GET_SYSTEM_LOCKDOWN)[0] == 1;
	}

	public boolean isProductKeyActivated() throws IPMIException {
		return send(IPMIInterface.NETFN_OEM, GET_PRODUCT_KEY_ACTIVATION)[0] == 1;
	}
}
