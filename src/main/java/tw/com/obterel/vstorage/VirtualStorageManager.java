/*
 * Creates, caches and queries virtual media connections to managed machines over IPMI, choosing
 * for each machine whether to connect directly or through a locally started stunnel. Both
 * createVirtualStorage and getMountStatus(config, ...) open an IPMI session, ask the port service
 * for a tunnel version and branch on it. Versions 11 and 9 use a tunnel, version 5 runs a tunnel
 * pre-check and falls back to version 11 when it fails, and any other value connects directly.
 * Created storages are cached by machine IP in the singleton, and getVirtualStorage reads that
 * cache before creating. Failures after the session starts end in a direct connection or a direct
 * status query rather than an exception.
 */
package tw.com.obterel.vstorage;

import com.velvera.ipmi.IPMIInterface;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.IPMIOEMPortServiceCommand;
import com.velvera.ipmi.IPMIVersion;
import com.velvera.ipmi.ISessionController;
import com.velvera.ipmi.kvm.authentication.KVMSessionConnection;
import com.velvera.ipmi.kvm.authentication.KVMUser;
import com.velvera.ipmi.stunnel.StunnelParameterBuilder;
import com.velvera.ipmi.stunnel.StunnelParameters;
import com.velvera.ipmi.stunnel.StunnelUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tw.com.obterel.bean.InfoRepository;

public class VirtualStorageManager {
	/**
	 * Eager singleton; the private constructor leaves getInstance as the only way to reach the
	 * storage cache.
	 */
	private static VirtualStorageManager instance = new VirtualStorageManager();
	/**
	 * Cache keyed by config IP; every return path of createVirtualStorage, fallback included, puts
	 * its result here and replaces any earlier entry for the same IP.
	 */
	HashMap<String, VirtualStorage> virtualStorages = new HashMap<String, VirtualStorage>();
	
	/**
	 * Maps machine IP to the folder of the last tunnel started for it by either the create or the
	 * status path; the status path stops its tunnel but leaves the entry in place.
	 */
	public static Map<String, String> mountedStunnelFolderMap = new HashMap<String, String>();

	private VirtualStorageManager() {

	}

	public static VirtualStorageManager getInstance() {
		return instance;
	}
	/**
	 * Forcing is off here, so only a reported version 13 is mapped to 11.
	 */
	public VirtualStorage createVirtualStorage(IPMIInterfaceConfig config){
		return createVirtualStorage(config, false);
	}

	public VirtualStorage createVirtualStorage(IPMIInterfaceConfig config,boolean isForceStunnelVer11) {

		// Session startup sits outside the try, so a failure here reaches the caller instead of
		// the direct fallback.
		ISessionController sessionController = IPMIVersion.getSessionController(config);
		IPMIInterface ipmiInterface = sessionController.startup(config);

		IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand;
		ipmiOEMPortServiceCommand = new IPMIOEMPortServiceCommand(null);
		ipmiOEMPortServiceCommand.setIPMIInterface(ipmiInterface);

		// Stays 0 when checkStunenelVer throws; the fallback below does not use it.
		int stunnelVer = 0;
		// Config credentials are the default; only a successful KVM login below replaces them, and
		// only the tunnel connection uses the replacements.
		String username =config.getUserName();
		String password =config.getPassword(); 
		try {
			stunnelVer = ipmiOEMPortServiceCommand.checkStunenelVer();
			
			// Forcing or a reported 13 both give 11; for example, a reported 9 with forcing on is
			// treated as 11 and gets a KVM login.
			if (isForceStunnelVer11) {
				stunnelVer = 11;
			}else if (stunnelVer == 13 ) {
				stunnelVer = 11;
			}
			
			if (stunnelVer == 13 ||stunnelVer == 11 ||stunnelVer == 9 ) {
				
				if (stunnelVer == 11||stunnelVer == 13 ) {
					// A null user or a login exception is only printed, and the tunnel then starts
					// with the config credentials.
					KVMSessionConnection connection = new KVMSessionConnection(config.getIp(), config.getUserName(), config.getPassword());
					try {
						KVMUser user = connection.getLoginUser();
						if(user == null){
							System.out.println("Could not establish KVM connction");
						}else {
							username = user.getUsername();
							password = user.getPassword();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				StunnelParameters parameters = null;
				try {
					// A tunnel setup error is printed and passed on to the direct fallback at the end.
					// Otherwise the storage is built against the tunnel's local IP and the first
					// entry of getSturnnlPortList, not against the BMC address.
					parameters = setupStunnel(ipmiOEMPortServiceCommand, config, stunnelVer);
					mountedStunnelFolderMap.put(config.getIp(),parameters.getStunnelFolder());
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				// The library is loaded with the tunnel version, while the direct paths call the
				// no-argument form.
				VirtualStorage.loadLibrary(stunnelVer);
				InfoRepository infoRepository = InfoRepository.createInfoRepository(parameters.getStunnelIP(),
						username,
						password , parameters.getSturnnlPortList().get(0));
				VirtualStorage vs = new VirtualStorage(infoRepository);
				// Keyed by the BMC IP even though the repository points at the tunnel IP, so later
				// lookups by config find it.
				virtualStorages.put(config.getIp(), vs);
				return vs;
				
			} else if (stunnelVer == 5) {

				StunnelParameters parameters = null;
				try {
					// Version 5 builds its parameters with run rather than runByFunction, so no
					// function name restricts the tunnel.
					byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(config.getIp());
					parameters = StunnelParameterBuilder.run(stunnelVer, config.getIp(),
							ipmiOEMPortServiceCommand, guid);
					StunnelUtility.configAndStartStunnel(parameters, ipmiOEMPortServiceCommand.getIPMIInterface(),
							parameters.getCAMode());
					// On a passing pre-check the tunnel served only as a probe: it is stopped, and
					// the storage connects directly with the config credentials.
					if (StunnelUtility.preCheck(parameters, config, stunnelVer)) {
						// if precheck is success
						//close the stunnel
						StunnelUtility.stopStunnel(parameters.getStunnelFolder());
						VirtualStorage.loadLibrary();
						InfoRepository infoRepository = InfoRepository.createInfoRepository(config.getIp(),
								config.getUserName(),
								config.getPassword());
						VirtualStorage vs = new VirtualStorage(infoRepository);
						virtualStorages.put(config.getIp(), vs);
						return vs;
					}else {
						//if precheck fail
						StunnelUtility.showProgress = true;
						//close the stunnel
						StunnelUtility.stopStunnel(parameters.getStunnelFolder());
						
						//startup the another version stunnel
						stunnelVer = 11 ;
						// After a failed pre-check the flow mirrors the version 11 path, with
						// showProgress held true until it succeeds or the catch below resets it.
						KVMSessionConnection connection = new KVMSessionConnection(config.getIp(), config.getUserName(), config.getPassword());
						try {
							KVMUser user = connection.getLoginUser();
							if(user == null){
								System.out.println("Could not establish KVM connction");
							}else {
								username = user.getUsername();
								password = user.getPassword();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							parameters = setupStunnel(ipmiOEMPortServiceCommand, config, stunnelVer);
							mountedStunnelFolderMap.put(config.getIp(),parameters.getStunnelFolder());
						} catch (Exception e) {
							e.printStackTrace();
							// The rethrow lands in the catch below, where parameters still refer
							// to the version 5 tunnel, so that is the folder stopped again.
							throw e;
						}
						VirtualStorage.loadLibrary(stunnelVer);
						InfoRepository infoRepository = InfoRepository.createInfoRepository(parameters.getStunnelIP(),
								username,
								password , parameters.getSturnnlPortList().get(0));
						VirtualStorage vs = new VirtualStorage(infoRepository);
						virtualStorages.put(config.getIp(), vs);
						
						StunnelUtility.showProgress = false;
						return vs;
					}
				} catch (Exception e) {
					// Errors on this path do not leave through the outer catch; after cleanup the
					// method continues to the direct fallback.
					e.printStackTrace();
					if (parameters != null)
						StunnelUtility.stopStunnel(parameters.getStunnelFolder());
					StunnelUtility.showProgress = false;
				}
			}else {
				//Create virtual storage directly.
				VirtualStorage.loadLibrary();
				// Every version other than 5, 9 and 11 reaches this branch and connects with the
				// config IP and credentials.
				InfoRepository infoRepository = InfoRepository.createInfoRepository(config.getIp(),
						config.getUserName(),
						config.getPassword());
				  VirtualStorage vs = new VirtualStorage(infoRepository);
				  virtualStorages.put(config.getIp(), vs);
				  return vs;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the version check, a tunnel setup or the version 5 path throws. The storage
		// then connects directly with the config credentials.
		VirtualStorage.loadLibrary();
		InfoRepository infoRepository = InfoRepository.createInfoRepository(config.getIp(),
				config.getUserName(), config.getPassword());
		VirtualStorage vs = new VirtualStorage(infoRepository);
		virtualStorages.put(config.getIp(), vs);
		return vs;
	}

	/**
	 * Builds tunnel parameters for the VirtualMedia function only and starts the tunnel. Throws
	 * when the GUID lookup, the builder or the start of the tunnel fails.
	 */
	public StunnelParameters setupStunnel(IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand,
			IPMIInterfaceConfig config, int stunnelVer) throws Exception {
		byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(config.getIp());
		StunnelParameters parameters;
		// The single function name limits the tunnel to virtual media; createVirtualStorage then
		// uses the first port of the resulting list.
		parameters = StunnelParameterBuilder.runByFunction(stunnelVer, 
				config.getIp(),
				ipmiOEMPortServiceCommand, guid,
				"VirtualMedia");

		StunnelUtility.configAndStartStunnel(parameters, ipmiOEMPortServiceCommand.getIPMIInterface(),
				parameters.getCAMode());
		return parameters;
	}
	
	/**
	 * Same steps as setupStunnel but asks for both the iKVM and the VirtualMedia functions; only
	 * the status queries below call it.
	 */
	public StunnelParameters setupStunnel2Ports(IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand,
			IPMIInterfaceConfig config, int stunnelVer) throws Exception {
		byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(config.getIp());
		StunnelParameters parameters;
		parameters = StunnelParameterBuilder.runByFunction(stunnelVer, 
				config.getIp(),
				ipmiOEMPortServiceCommand, guid,
				"iKVM", "VirtualMedia");

		StunnelUtility.configAndStartStunnel(parameters, ipmiOEMPortServiceCommand.getIPMIInterface(),
				parameters.getCAMode());
		return parameters;
	}

	/**
	 * A successful creation always caches its result, so a second call with the same IP returns
	 * the same object without a new session.
	 */
	public VirtualStorage getVirtualStorage(IPMIInterfaceConfig config) {
		VirtualStorage vs = virtualStorages.get(config.getIp());
		if (vs == null) {
			vs = createVirtualStorage(config);
		}
		return vs;
	}
	
	/**
	 * Checks the cache only and never contacts the machine.
	 */
	public boolean isVirtualStorageExist(IPMIInterfaceConfig config) {
		VirtualStorage vs = virtualStorages.get(config.getIp());
		if (vs == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the status of the virtual media of the machine given by the config.
	 */
	public String getStatus(IPMIInterfaceConfig config) {
		// Runs the full probe with forcing off, opening a session and possibly a tunnel on every
		// call, and neither reads nor fills the storage cache.
		return getMountStatus(config);
	}

	/**
	 * The flag matters only on a cache miss; a storage already cached for the IP is returned
	 * whatever tunnel version built it.
	 */
	public VirtualStorage getVirtualStorage(IPMIInterfaceConfig config,boolean isForceStunnelVer11) {
		VirtualStorage vs = virtualStorages.get(config.getIp());
		if (vs == null) {
			vs = createVirtualStorage(config,isForceStunnelVer11);
		}
		return vs;
	}

	/**
	 * Reports cached storages without contacting any machine; with storages for two IPs the text
	 * holds two "[ip]:\n" headers, each followed by that storage's mountStatus, in the map's
	 * unspecified order.
	 */
	public String getMountStatus() {
		StringBuffer sb = new StringBuffer();
		if (virtualStorages.keySet().size() == 0) {
			return "None";
		}
		
		Iterator iter = virtualStorages.keySet().iterator();
		while (iter.hasNext()) {
			Object item = iter.next();
			VirtualStorage vs = virtualStorages.get(item);
			sb.append("[" + item.toString() +"]:\n");
			sb.append(vs.mountStatus());

		}
		return sb.toString();
	}
	
	
	
	/**
	 * Not like the mountStatus() of VirtualStorage, this function will ask the status of the Virtual Media Service firstly 
	 */
	public String getMountStatus(IPMIInterfaceConfig config) {
		return getMountStatus(config, false);
	}
	
	/**
	 * Not like the mountStatus() of VirtualStorage, this function will ask the status of the Virtual Media Service firstly 
	 */
	public String getMountStatus(IPMIInterfaceConfig config,boolean isForceStunnelVer11) {

		// As in createVirtualStorage, startup sits outside the try, so its failure reaches the
		// caller.
		ISessionController sessionController = IPMIVersion.getSessionController(config);
		IPMIInterface ipmiInterface = sessionController.startup(config);

		IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand;
		ipmiOEMPortServiceCommand = new IPMIOEMPortServiceCommand(null);
		ipmiOEMPortServiceCommand.setIPMIInterface(ipmiInterface);

		int stunnelVer = 0;
		String username =config.getUserName();
		String password =config.getPassword(); 
		try {
			
			stunnelVer = ipmiOEMPortServiceCommand.checkStunenelVer();
			
			
			if (isForceStunnelVer11) {
				stunnelVer = 11;
			}else if (stunnelVer == 13 ) {
				stunnelVer = 11;
			}
			
			// Stays null for version 9, for a failed login and on a passing version 5 pre-check,
			// and is handed to getVMStatus as it stands.
			KVMUser user = null;
			
			if (stunnelVer == 13 ||stunnelVer == 11 ||stunnelVer ==9) {
				
				if (stunnelVer == 11 || stunnelVer == 13) {
					KVMSessionConnection connection = new KVMSessionConnection(config.getIp(), config.getUserName(), config.getPassword());
					try {
						user = connection.getLoginUser();
						if(user == null){
							System.out.println("Could not establish KVM connction");
						}else {
							username = user.getUsername();
							password = user.getPassword();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				StunnelParameters parameters = null;
				try {
					// Each status query starts its own two-function tunnel, queries through it and
					// stops it, so no tunnel outlives the call on success.
					parameters = setupStunnel2Ports(ipmiOEMPortServiceCommand, config, stunnelVer);
					mountedStunnelFolderMap.put(config.getIp(),parameters.getStunnelFolder());
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				
				String result = StunnelUtility.getVMStatus(parameters, config, stunnelVer, user);
				StunnelUtility.stopStunnel(parameters.getStunnelFolder());
				return result;
				
			} else if (stunnelVer == 5) {

				StunnelParameters parameters = null;
				try {
					byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(config.getIp());
					parameters = StunnelParameterBuilder.run(stunnelVer, config.getIp(),
							ipmiOEMPortServiceCommand, guid);
					
					
					StunnelUtility.configAndStartStunnel(parameters, ipmiOEMPortServiceCommand.getIPMIInterface(),
							parameters.getCAMode());
					if (StunnelUtility.preCheck(parameters, config, stunnelVer)) {
						// if precheck is success
						//close the stunnel
						String result = StunnelUtility.getVMStatus( parameters, config, stunnelVer, user);
						StunnelUtility.stopStunnel(parameters.getStunnelFolder());
						return result;
					}else {
						//if cannot access virtual media service
						//close the stunnel
						StunnelUtility.stopStunnel(parameters.getStunnelFolder());
						
						//startup the another version stunnel
						stunnelVer = 11 ;
						KVMSessionConnection connection = new KVMSessionConnection(config.getIp(), config.getUserName(), config.getPassword());
						try {
							user = connection.getLoginUser();
							if(user == null){
								System.out.println("Could not establish KVM connction");
							}else {
								username = user.getUsername();
								password = user.getPassword();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							parameters = setupStunnel2Ports(ipmiOEMPortServiceCommand, config, stunnelVer);
							mountedStunnelFolderMap.put(config.getIp(),parameters.getStunnelFolder());
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
						String result = StunnelUtility.getVMStatus(parameters, config, stunnelVer, user);
						StunnelUtility.stopStunnel(parameters.getStunnelFolder());
						return result;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// After cleanup the flow leaves the version 5 branch and ends in the final
					// query without a tunnel.
					if (parameters != null)
						StunnelUtility.stopStunnel(parameters.getStunnelFolder());
				}
			}else {
				// Other versions query with null parameters, so no tunnel is started; user is
				// still null here.
				return StunnelUtility.getVMStatus(null, config, stunnelVer, user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Fallback when the version check, a tunnel setup or the version 5 path throws. Status is
		// asked without a tunnel and without a KVM user.
		return StunnelUtility.getVMStatus(null, config, stunnelVer, null);
	}
	
	
}
