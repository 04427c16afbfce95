/*
 * Frames IPMI requests as RMCP datagrams, sends them to the BMC and waits for the matching reply.
 * sendCommand drives each exchange: it advances the request sequence, builds the frame, retries on
 * timeout and passes every datagram to parseResponse until one matches netFn, command and
 * sequence. The session fields set by setSession are read by every later frame, so the handshake
 * must set them before any session request, and close reads them to decide whether to end the
 * session first.
 */
package com.velvera.ipmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * One IPMI v1.5 LAN link to a BMC over UDP 623. Without a session the requests go out with auth
 * type 0; once the session controller has set a session, they carry its id, a rising sequence
 * number and the password as auth code.
 */
public class IPMIInterface {
	public static final int PORT = 623;
	public static final int NETFN_APP = 0x06;
	public static final int NETFN_OEM = 0x30;
	public static final int AUTH_NONE = 0;
	public static final int AUTH_STRAIGHT_PASSWORD = 4;

	/**
	 * sendCommand makes three sends, each followed by receives that wait TIMEOUT_MS apiece, before
	 * it gives up.
	 */
	private static final int RETRIES = 3;
	private static final int TIMEOUT_MS = 1000;
	private static final int BMC_ADDRESS = 0x20;
	private static final int REMOTE_ADDRESS = 0x81;

	private final InetAddress address;
	private final DatagramSocket socket;
	private int authType = AUTH_NONE;
	private int sessionId;
	private int sessionSequence;
	private byte[] authCode;
	private int rqSeq;

	public IPMIInterface(String ip) throws IPMIException {
		try {
			address = InetAddress.getByName(ip);
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT_MS);
		} catch (IOException e) {
			throw new IPMIException("Cannot reach " + ip + ": " + e.getMessage());
		}
	}

	/**
	 * Requests after this one go out under the session. sequence is the first session sequence
	 * number to send.
	 */
	void setSession(int authType, int sessionId, int sequence, byte[] authCode) {
		this.authType = authType;
		this.sessionId = sessionId;
		this.sessionSequence = sequence;
		this.authCode = authCode;
	}

	/**
	 * Sends one request and returns the data of its response, after the completion code.
	 */
	public synchronized byte[] sendCommand(int netFn, int cmd, byte[] data) throws IPMIException {
		// The sequence wraps within 0..63 because it is shifted left by 2 into one byte, so 0
		// follows 63.
		rqSeq = (rqSeq + 1) & 0x3f;
		byte[] frame = buildFrame(netFn, cmd, data);
		// The counter is incremented after the frame is built, so the frame carries the earlier
		// value: a session set with sequence 0 sends 0 first, then 1. Retries resend the same
		// frame with the same numbers.
		if (authType != AUTH_NONE)
			sessionSequence++;
		byte[] buffer = new byte[1024];
		try {
			for (int attempt = 0; attempt < RETRIES; attempt++) {
				socket.send(new DatagramPacket(frame, frame.length, address, PORT));
				try {
					// Datagrams that are not the answer, such as a late reply to an earlier
					// request, are dropped and receiving goes on, each receive with its own
					// timeout.
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						// A non-zero completion code throws an IPMIException, which is not an
						// IOException, so it leaves sendCommand at once with no retry.
						byte[] response = parseResponse(buffer, packet.getLength(), netFn, cmd);
						if (response != null)
							return response;
					}
				} catch (SocketTimeoutException e) {
					// resend the lost request
				}
			}
		} catch (IOException e) {
			throw new IPMIException("IPMI link to " + address.getHostAddress() + " failed: " + e.getMessage());
		}
		throw new IPMIException("No answer from " + address.getHostAddress() + " to command "
				+ ByteUtility.byteToHex((byte) netFn) + " " + ByteUtility.byteToHex((byte) cmd));
	}

	private byte[] buildFrame(int netFn, int cmd, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// RMCP header: version 6, reserved, no ack, class IPMI
		out.write(0x06);
		out.write(0x00);
		out.write(0xff);
		out.write(0x07);
		out.write(authType);
		// Outside a session the sequence field is 0; the session id is written either way and
		// stays 0 until setSession changes it.
		out.write(intToBytesLSB(authType == AUTH_NONE ? 0 : sessionSequence), 0, 4);
		out.write(intToBytesLSB(sessionId), 0, 4);
		// authCode must hold at least 16 bytes; the session controller passes the 16-byte
		// NUL-padded password.
		if (authType != AUTH_NONE)
			out.write(authCode, 0, 16);
		// The message header and trailer take 7 bytes (rsAddr, netFn, header checksum, rqAddr,
		// rqSeq, cmd, trailing checksum), plus the data.
		out.write(7 + data.length);
		out.write(BMC_ADDRESS);
		out.write(netFn << 2);
		// The header checksum covers rsAddr and netFn. For NETFN_APP these are 0x20 and 0x18,
		// which sum to 0x38 and give checksum 0xC8.
		out.write(checksum(new byte[] { (byte) BMC_ADDRESS, (byte) (netFn << 2) }, 0, 2));
		int start = out.size();
		out.write(REMOTE_ADDRESS);
		out.write(rqSeq << 2);
		out.write(cmd);
		out.write(data, 0, data.length);
		// A snapshot is taken so the trailing checksum covers everything from rqAddr through the
		// data before it is appended.
		byte[] frame = out.toByteArray();
		out.write(checksum(frame, start, frame.length - start));
		return out.toByteArray();
	}

	/**
	 * Returns the response data, or null when the datagram is not the answer to this request.
	 */
	private byte[] parseResponse(byte[] buf, int length, int netFn, int cmd) throws IPMIException {
		// 14 bytes is the shortest datagram without an auth code: 4 RMCP, 1 auth type, 4 sequence,
		// 4 session id and 1 message length.
		int index = 4;
		if (length < 14 || buf[0] != 0x06 || buf[3] != 0x07)
			return null;
		int responseAuthType = buf[index] & 0xff;
		index += 9;
		if (responseAuthType != AUTH_NONE)
			index += 16;
		if (length < index + 1)
			return null;
		int messageLength = buf[index++] & 0xff;
		// 8 bytes is a message with no data: rqAddr, netFn, checksum, rsAddr, rqSeq, cmd,
		// completion code and checksum.
		if (messageLength < 8 || length < index + messageLength)
			return null;
		int message = index;
		// A response netFn is the request's with bit 0 set, so 0x06 is answered as 0x07 and 0x30
		// as 0x31.
		if ((buf[message + 1] & 0xff) >> 2 != (netFn | 1) || (buf[message + 4] & 0xff) >> 2 != rqSeq
				|| (buf[message + 5] & 0xff) != cmd)
			return null;
		int completionCode = buf[message + 6] & 0xff;
		if (completionCode != 0)
			throw new IPMIException("Completion code " + ByteUtility.byteToHex((byte) completionCode)
					+ " for command " + ByteUtility.byteToHex((byte) netFn) + " " + ByteUtility.byteToHex((byte) cmd),
					completionCode);
		// The returned data is everything between the completion code and the trailing checksum.
		return ByteUtility.getBytes(buf, message + 7, messageLength - 8);
	}

	/**
	 * Ends the session, if one is open, and the link.
	 */
	public void close() {
		if (authType != AUTH_NONE) {
			try {
				sendCommand(NETFN_APP, 0x3C, intToBytesLSB(sessionId));
			} catch (IPMIException e) {
				// the BMC ends idle sessions by itself
			}
			// authType is cleared even when Close Session fails, so a second close only closes the
			// socket.
			authType = AUTH_NONE;
		}
		socket.close();
	}

	static int checksum(byte[] bytes, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++)
			sum += bytes[i];
		// The sum is negated so that all the bytes plus the checksum add to 0 modulo 256; signed
		// bytes give the same result.
		return -sum & 0xff;
	}

	private static byte[] intToBytesLSB(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}
}
