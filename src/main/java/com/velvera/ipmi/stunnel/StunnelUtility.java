/*
 * Starts and stops a stunnel client process that forwards local ports to a BMC's TLS ports, and
 * makes user checks and virtual-media calls through those ports. configAndStartStunnel writes a
 * private temp folder holding the config and pid file, picks one free local port per BMC port, and
 * records the ports and the folder on StunnelParameters. stopStunnel later finds the process
 * through the pid file in that folder. preCheck and getVMStatus read the local ports back from the
 * same parameters, so they need a successful start first.
 */
package com.velvera.ipmi.stunnel;

import com.velvera.ipmi.IPMIBMCFileCommand;
import com.velvera.ipmi.IPMIInterface;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.kvm.authentication.KVMUser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.vstorage.VirtualStorage;

/**
 * Runs stunnel as TLS client to the ports of a BMC: one local port on the stunnel IP per port of
 * the parameters, in their order.
 */
public class StunnelUtility {
	public static final byte CERTIFICATE_OPCODE = 0x17;
	public static final String STUNNEL = "stunnel";
	public static final String CONFIG_FILE = "stunnel.conf";
	public static final String PID_FILE = "stunnel.pid";
	public static final String CA_FILE = "bmc.pem";
	public static final String LOG_FILE = "stunnel.log";
	private static final int START_TIMEOUT_MS = 10000;

	/**
	 * Prints the steps of starting and stopping a tunnel.
	 */
	public static boolean showProgress = false;

	/**
	 * Writes a folder of its own with stunnel.conf (and, with a CA mode above 0, the BMC
	 * certificate downloaded over ipmiInterface), starts stunnel on it and waits until its local
	 * ports accept. The folder and the local ports are set on the parameters. Throws when stunnel
	 * is missing or does not come up.
	 */
	public static void configAndStartStunnel(StunnelParameters parameters, IPMIInterface ipmiInterface, int caMode)
			throws Exception {
		// A fresh temp folder per call keeps the pid, config, log and CA file of concurrent
		// tunnels apart.
		File folder = Files.createTempDirectory("stunnel").toFile();
		progress("Configuring stunnel in " + folder);
		StringBuffer conf = new StringBuffer();
		// stunnel writes its pid to this file, and stopStunnel reads it to end the process.
		conf.append("pid = " + new File(folder, PID_FILE).getAbsolutePath() + "\n");
		conf.append("foreground = no\n");
		File caFile = new File(folder, CA_FILE);
		// With caMode 0 no certificate is fetched and no CAfile line is written; the mode is
		// passed unchanged as stunnel's verify level.
		if (caMode > 0) {
			progress("Downloading the BMC certificate");
			Files.write(caFile.toPath(), new IPMIBMCFileCommand(ipmiInterface).generalFileDownloadbyArray(
					CERTIFICATE_OPCODE, false, false));
		}
		// One service section is written per BMC port, named by its command word and index, for
		// example [VirtualMedia-1]. Repeated command words therefore still get distinct section
		// names.
		for (int i = 0; i < parameters.getportList().size(); i++) {
			// Asks the OS for an unused port on the stunnel IP for this section's accept address.
			int localPort = freePort(parameters.getStunnelIP());
			conf.append("[" + parameters.getCommandList().get(i) + "-" + i + "]\n");
			conf.append("client = yes\n");
			conf.append("accept = " + parameters.getStunnelIP() + ":" + localPort + "\n");
			conf.append("connect = " + parameters.getBMCIP() + ":" + parameters.getportList().get(i) + "\n");
			conf.append("verify = " + caMode + "\n");
			if (caMode > 0)
				conf.append("CAfile = " + caFile.getAbsolutePath() + "\n");
			// Local ports are added in loop order. Code that reads getSturnnlPortList by index,
			// such as getVMStatus, pairs entry i with the i-th command and BMC port.
			parameters.setSturnnlPort(String.valueOf(localPort));
		}
		File confFile = new File(folder, CONFIG_FILE);
		Files.write(confFile.toPath(), conf.toString().getBytes());
		// The folder is recorded before the start, so holders of the parameters can later pass it
		// to stopStunnel.
		parameters.setStunnelFolder(folder.getPath());

		try {
			progress("Starting stunnel");
			File log = new File(folder, LOG_FILE);
			// stdout and stderr both go to the log file, whose text becomes the exception message
			// when stunnel exits with a nonzero code.
			Process process = new ProcessBuilder(STUNNEL, confFile.getAbsolutePath()).redirectErrorStream(true)
					.redirectOutput(log).start();
			// stunnel goes to the background once its ports listen; an exit code means it did not
			if (process.waitFor() != 0)
				throw new Exception("stunnel did not start: " + new String(Files.readAllBytes(log.toPath())).trim());
			// Each local port gets its own START_TIMEOUT_MS deadline, so with three ports the wait
			// can take up to about three times that.
			for (int port : parameters.getSturnnlPortList())
				waitUntilAccepting(parameters.getStunnelIP(), port);
			progress("Stunnel is up on " + parameters.getStunnelIP() + " ports " + parameters.getSturnnlPortList());
		} catch (Exception e) {
			// Any failure after stunnel has been launched stops a possibly running process and
			// deletes the folder before rethrowing.
			stopStunnel(folder.getPath());
			throw e;
		}
	}

	/**
	 * Ends the stunnel of the folder and removes the folder.
	 */
	public static void stopStunnel(String folder) {
		// A null or empty folder is a no-op, so this can be called with a folder that was never
		// set.
		if (folder == null || folder.isEmpty())
			return;
		File pidFile = new File(folder, PID_FILE);
		try {
			if (pidFile.exists()) {
				String pid = new String(Files.readAllBytes(pidFile.toPath())).trim();
				progress("Stopping stunnel " + pid);
				// The kill command sends its default signal. /proc/<pid> is then polled every 50
				// ms until it disappears or START_TIMEOUT_MS passes, so the folder is removed
				// after stunnel has exited or the wait has run out.
				new ProcessBuilder("kill", pid).start().waitFor();
				long end = System.currentTimeMillis() + START_TIMEOUT_MS;
				while (new File("/proc/" + pid).exists() && System.currentTimeMillis() < end)
					Thread.sleep(50);
			}
		} catch (Exception e) {
			// Failures are only printed, and the folder is still cleaned up afterwards.
			System.out.println("Cannot stop stunnel: " + e.getMessage());
		}
		// Only top-level files are deleted. File.delete on the folder returns false, without
		// throwing, if anything remains in it.
		File[] files = new File(folder).listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
		new File(folder).delete();
	}

	/**
	 * Whether the BMC accepts the config's user through the first tunnelled port.
	 */
	public static boolean preCheck(StunnelParameters parameters, IPMIInterfaceConfig config, int stunnelVer) {
		// Validation goes through the first local port, that is, the tunnel built from the first
		// BMC port in the parameters.
		InfoRepository infoRepository = InfoRepository.createInfoRepository(parameters.getStunnelIP(),
				config.getUserName(), config.getPassword(), parameters.getSturnnlPortList().get(0), 623);
		return VirtualStorage.loadLibraryAndValidateUser(stunnelVer, infoRepository);
	}

	/**
	 * The virtual-media status, asked as the KVM user when one is given, else as the config's
	 * user: through the tunnelled port of the VirtualMedia entry when the parameters have one,
	 * else directly at the BMC.
	 */
	public static String getVMStatus(StunnelParameters parameters, IPMIInterfaceConfig config, int stunnelVer,
			KVMUser user) {
		String name = user != null ? user.getUsername() : config.getUserName();
		String password = user != null ? user.getPassword() : config.getPassword();
		// The loop does not stop at a match, so when several entries are VirtualMedia the last one
		// wins.
		int index = -1;
		if (parameters != null)
			for (int i = 0; i < parameters.getCommandList().size(); i++)
				if ("VirtualMedia".equalsIgnoreCase(parameters.getCommandList().get(i)))
					index = i;
		InfoRepository infoRepository;
		// With a tunnel, the library is loaded for the given stunnel version and the local port is
		// used. Without one, the config's BMC IP is used with the no-argument loadLibrary.
		if (index >= 0) {
			infoRepository = InfoRepository.createInfoRepository(parameters.getStunnelIP(), name, password,
					parameters.getSturnnlPortList().get(index));
			VirtualStorage.loadLibrary(stunnelVer);
		} else {
			infoRepository = InfoRepository.createInfoRepository(config.getIp(), name, password);
			VirtualStorage.loadLibrary();
		}
		return new VirtualStorage(infoRepository).mountStatus();
	}

	private static int freePort(String ip) throws IOException {
		// Port 0 lets the OS choose an unused port, and a backlog of 1 is enough because nothing
		// connects. The socket is closed before returning so stunnel can bind the port.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(ip));
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	private static void waitUntilAccepting(String ip, int port) throws Exception {
		// Each attempt has a 1 s connect timeout and failures retry every 100 ms. The deadline is
		// only checked after a failure, so the last attempt can end up to about 1 s past it.
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (true) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(ip, port), 1000);
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw new Exception("stunnel does not accept on " + ip + ":" + port);
				Thread.sleep(100);
			} finally {
				// The probe socket is closed on success as well as failure, so a successful check
				// opens and at once drops one connection to stunnel.
				socket.close();
			}
		}
	}

	private static void progress(String step) {
		if (showProgress)
			System.out.println(step);
	}
}
