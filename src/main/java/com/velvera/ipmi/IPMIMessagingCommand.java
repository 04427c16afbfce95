/*
 * Asks a BMC for its system GUID over a short-lived link with no session, and sorts a GUID into
 * one BMC family by its last byte. Every isX check shares isType, so a null GUID, a GUID of the
 * wrong length or code 0 matches none of them.
 */
package com.velvera.ipmi;

/**
 * Get System GUID outside a session, and the BMC type that the last byte of the GUID tells.
 */
public class IPMIMessagingCommand {
	private static final int GET_SYSTEM_GUID = 0x37;

	// The last byte of the system GUID is the BMC type code: 0 is a plain BMC with its own KVM,
	// 1 to 19 the types of the checks below, in their order.

	/**
	 * The 16-byte system GUID of the BMC at ip, or null when it does not answer.
	 */
	public static byte[] getSystemGUIDByIP(String ip) {
		// The link is closed in finally, so it is released whether the request answers, fails or
		// throws.
		IPMIInterface ipmiInterface = null;
		try {
			ipmiInterface = new IPMIInterface(ip);
			return ipmiInterface.sendCommand(IPMIInterface.NETFN_APP, GET_SYSTEM_GUID, new byte[0]);
		} catch (IPMIException e) {
			// Any IPMIException becomes null: an unresolved host, no answer after the retries, or
			// a non-zero completion code.
			return null;
		} finally {
			if (ipmiInterface != null)
				ipmiInterface.close();
		}
	}

	private static boolean isType(byte[] guid, int type) {
		// The mask keeps the byte unsigned. A 16-byte GUID ending in 13 passes only
		// isMicroBladeCMMGUID, and a 15-byte array fails every check.
		return guid != null && guid.length == 16 && (guid[15] & 0xff) == type;
	}

	public static boolean isCMMGUID(byte[] guid) {
		return isType(guid, 1);
	}

	public static boolean isOfficeBladeCMMGUID(byte[] guid) {
		return isType(guid, 2);
	}

	public static boolean isTwinBladeCMMGUID(byte[] guid) {
		return isType(guid, 3);
	}

	public static boolean isNormalBladeCMMGUID(byte[] guid) {
		return isType(guid, 4);
	}

	public static boolean isSIMBL(byte[] guid) {
		return isType(guid, 5);
	}

	public static boolean isPepperconGUID(byte[] guid) {
		return isType(guid, 6);
	}

	public static boolean isPepperconNoneKVMGUID(byte[] guid) {
		return isType(guid, 7);
	}

	public static boolean isOSAGUID(byte[] guid) {
		return isType(guid, 8);
	}

	public static boolean isAMIGUID(byte[] guid) {
		return isType(guid, 9);
	}

	public static boolean isAMISIMBLGUID(byte[] guid) {
		return isType(guid, 10);
	}

	public static boolean isAMIX9GUID(byte[] guid) {
		return isType(guid, 11);
	}

	public static boolean isAMIAspeedGUID(byte[] guid) {
		return isType(guid, 12);
	}

	public static boolean isMicroBladeCMMGUID(byte[] guid) {
		return isType(guid, 13);
	}

	public static boolean isCB3GUID(byte[] guid) {
		return isType(guid, 14);
	}

	public static boolean isAMIOnBoardGUID(byte[] guid) {
		return isType(guid, 15);
	}

	public static boolean isAMIAddOnGUID(byte[] guid) {
		return isType(guid, 16);
	}

	public static boolean isRenesasATENGUID(byte[] guid) {
		return isType(guid, 17);
	}

	public static boolean isP8DTUGUID(byte[] guid) {
		return isType(guid, 18);
	}

	public static boolean isPOWER9GUID(byte[] guid) {
		return isType(guid, 19);
	}
}
