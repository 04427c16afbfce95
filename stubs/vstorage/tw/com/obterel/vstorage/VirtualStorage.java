/*
 * Stand-in for the VirtualStorage of the virtual-media library that the product ships with its
 * native code, which cannot be had. It speaks the BMC's line protocol on the KVM and
 * virtual-media ports: LOGIN <user> <password>, answered OK or DENIED, then STATUS, answered with
 * the device lines and END.
 */
package tw.com.obterel.vstorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import tw.com.obterel.bean.InfoRepository;

public class VirtualStorage {
	private static final int TIMEOUT_MS = 5000;

	private final InfoRepository info;

	public VirtualStorage(InfoRepository info) {
		this.info = info;
	}

	/**
	 * The library has no native code to load here.
	 */
	public static void loadLibrary() {
	}

	public static void loadLibrary(int stunnelVer) {
	}

	/**
	 * Whether the BMC accepts the user of info on its KVM port.
	 */
	public static boolean loadLibraryAndValidateUser(int stunnelVer, InfoRepository info) {
		loadLibrary(stunnelVer);
		try (Connection connection = new Connection(info.getIp(), info.getKvmPort())) {
			return connection.login(info);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The devices of the virtual-media service, one line each.
	 */
	public String mountStatus() {
		try (Connection connection = new Connection(info.getIp(), info.getVmPort())) {
			if (!connection.login(info))
				return "The BMC refused the login of " + info.getUser() + ".\n";
			connection.out.println("STATUS");
			StringBuffer status = new StringBuffer();
			String line;
			while ((line = connection.in.readLine()) != null && !line.equals("END"))
				status.append(line).append('\n');
			return status.toString();
		} catch (IOException e) {
			return "Cannot reach the virtual media service at " + info.getIp() + ":" + info.getVmPort() + ": "
					+ e.getMessage() + "\n";
		}
	}

	private static class Connection implements AutoCloseable {
		private final Socket socket = new Socket();
		private final BufferedReader in;
		private final PrintWriter out;

		Connection(String ip, int port) throws IOException {
			socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		boolean login(InfoRepository info) throws IOException {
			out.println("LOGIN " + info.getUser() + " " + info.getPassword());
			return "OK".equals(in.readLine());
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
