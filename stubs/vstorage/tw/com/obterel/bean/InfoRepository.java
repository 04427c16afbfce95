/*
 * Stand-in for the InfoRepository of the virtual-media library that the product ships with its
 * native code, which cannot be had: where and as whom the virtual storage connects.
 */
package tw.com.obterel.bean;

public class InfoRepository {
	public static final int DEFAULT_KVM_PORT = 5900;
	public static final int DEFAULT_VM_PORT = 623;

	private final String ip;
	private final String user;
	private final String password;
	private final int kvmPort;
	private final int vmPort;

	private InfoRepository(String ip, String user, String password, int kvmPort, int vmPort) {
		this.ip = ip;
		this.user = user;
		this.password = password;
		this.kvmPort = kvmPort;
		this.vmPort = vmPort;
	}

	public static InfoRepository createInfoRepository(String ip, String user, String password) {
		return new InfoRepository(ip, user, password, DEFAULT_KVM_PORT, DEFAULT_VM_PORT);
	}

	public static InfoRepository createInfoRepository(String ip, String user, String password, int vmPort) {
		return new InfoRepository(ip, user, password, DEFAULT_KVM_PORT, vmPort);
	}

	public static InfoRepository createInfoRepository(String ip, String user, String password, int kvmPort,
			int vmPort) {
		return new InfoRepository(ip, user, password, kvmPort, vmPort);
	}

	public String getIp() {
		return ip;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public int getKvmPort() {
		return kvmPort;
	}

	public int getVmPort() {
		return vmPort;
	}
}
