/*
 * Reads service port numbers and the stunnel version over OEM requests; checkStunnelSupport wraps
 * the version read so that any failure counts as no support.
 */
package com.velvera.ipmi;

/**
 * Service ports and stunnel support of the BMC.
 */
public class IPMIOEMPortServiceCommand extends IPMICommand {
	private static final int GET_PORT = 0x70;
	private static final int GET_STUNNEL_VERSION = 0x71;

	public IPMIOEMPortServiceCommand(IPMIInterface ipmiInterface) {
		super(ipmiInterface);
	}

	/**
	 * The port of a service: index 2 is KVM, 3 and 18 virtual media.
	 */
	public int getPort(byte index) throws IPMIException {
		// The answer's first two bytes are read little-endian, so {0x8C, 0x17} gives port 6028.
		return ByteUtility.twoBytesToIntLSB(send(IPMIInterface.NETFN_OEM, GET_PORT, index));
	}

	/**
	 * True when the BMC reports a stunnel version above 0; false also when it cannot be asked.
	 */
	public boolean checkStunnelSupport() {
		try {
			return checkStunenelVer() > 0;
		} catch (IPMIException e) {
			return false;
		}
	}

	/**
	 * The stunnel version of the BMC; 0 means no stunnel support.
	 */
	public int checkStunenelVer() throws IPMIException {
		// The mask makes the version 0..255, so 0x80 counts as support rather than a negative
		// value.
		return send(IPMIInterface.NETFN_OEM, GET_STUNNEL_VERSION)[0] & 0xff;
	}
}
