/*
 * Opens a session in two steps on a fresh link. The first request is sent without a session and
 * returns a temporary id and a challenge. The second is sent under that temporary id with sequence
 * 0 and returns the real id and the first sequence number, which are then installed for all later
 * requests. On any failure the link is closed and null is returned.
 */
package com.velvera.ipmi;

/**
 * The IPMI v1.5 session handshake with the straight-password auth type: Get Session Challenge
 * with the user name, then Activate Session under the temporary id with the password as auth
 * code.
 */
public class IPMISessionController implements ISessionController {
	private static final int GET_SESSION_CHALLENGE = 0x39;
	private static final int ACTIVATE_SESSION = 0x3A;
	private static final int PRIVILEGE_ADMINISTRATOR = 0x04;

	@Override
	public IPMIInterface startup(IPMIInterfaceConfig config) {
		IPMIInterface ipmiInterface = null;
		try {
			ipmiInterface = new IPMIInterface(config.getIp());
			byte[] password = padded(config.getPassword());

			// The request is the auth type followed by the user name padded to 16 bytes.
			byte[] challengeRequest = new byte[17];
			challengeRequest[0] = IPMIInterface.AUTH_STRAIGHT_PASSWORD;
			System.arraycopy(padded(config.getUserName()), 0, challengeRequest, 1, 16);
			byte[] challenge = ipmiInterface.sendCommand(IPMIInterface.NETFN_APP, GET_SESSION_CHALLENGE,
					challengeRequest);

			// the temporary session id, then the challenge to send back
			int temporaryId = ByteUtility.fourBytesToIntByLSBFirst(challenge);
			// The request holds auth type, privilege, the 16-byte challenge at 2 to 17, and the
			// initial outbound sequence number at 18 to 21, little-endian.
			byte[] activateRequest = new byte[22];
			activateRequest[0] = IPMIInterface.AUTH_STRAIGHT_PASSWORD;
			activateRequest[1] = PRIVILEGE_ADMINISTRATOR;
			System.arraycopy(challenge, 4, activateRequest, 2, 16);
			activateRequest[18] = 1;
			// Because sendCommand increments after framing, Activate Session goes out with
			// sequence 0.
			ipmiInterface.setSession(IPMIInterface.AUTH_STRAIGHT_PASSWORD, temporaryId, 0, password);
			byte[] session = ipmiInterface.sendCommand(IPMIInterface.NETFN_APP, ACTIVATE_SESSION, activateRequest);

			// auth type, session id, initial inbound sequence number, privilege
			ipmiInterface.setSession(IPMIInterface.AUTH_STRAIGHT_PASSWORD,
					ByteUtility.fourBytesToIntByLSBFirst(ByteUtility.getBytes(session, 1, 4)),
					ByteUtility.fourBytesToIntByLSBFirst(ByteUtility.getBytes(session, 5, 4)), password);
			return ipmiInterface;
		} catch (IPMIException e) {
			// The code reads 0x81 as an unknown user name and 0xD4 as a wrong password; any other
			// code or no answer falls through to the general message.
			if (e.getCompletionCode() == 0x81)
				System.out.println("Invalid user name " + config.getUserName() + " on " + config.getIp());
			else if (e.getCompletionCode() == 0xD4)
				System.out.println("Invalid password for " + config.getUserName() + " on " + config.getIp());
			else
				System.out.println("Cannot open an IPMI session on " + config.getIp() + ": " + e.getMessage());
			if (ipmiInterface != null) {
				// The session is cleared first so that close only releases the socket and sends no
				// Close Session.
				ipmiInterface.setSession(IPMIInterface.AUTH_NONE, 0, 0, null);
				ipmiInterface.close();
			}
			return null;
		}
	}

	/**
	 * The text NUL-padded to 16 bytes, as user names and passwords travel.
	 */
	private static byte[] padded(String text) {
		byte[] result = new byte[16];
		byte[] bytes = text.getBytes();
		// Longer text is cut at 16 bytes, and "admin" becomes 5 bytes followed by 11 zeros; the
		// bytes use the platform's default charset.
		System.arraycopy(bytes, 0, result, 0, Math.min(16, bytes.length));
		return result;
	}
}
