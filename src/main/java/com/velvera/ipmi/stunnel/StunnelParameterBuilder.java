/*
 * Builds StunnelParameters for a BMC address, pairing each port with a command label either from
 * the stunnel version number (run) or from a list of requested functions and raw port numbers
 * (runByFunction). Ports are read through IPMIOEMPortServiceCommand.getPort with an index (2 for
 * KVM, 3 or 18 for virtual media), and any exception from that lookup falls back to the
 * DefaultPort value. The CA mode attached to the result always comes from getCAMode for the same
 * version number.
 */
package com.velvera.ipmi.stunnel;

import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.IPMIOEMPortServiceCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StunnelParameterBuilder {

	public static void main(String[] args) {
	}

	/**
	 * Both port lookups run before the switch, so every version queries the KVM and virtual media
	 * ports even when a branch uses neither.
	 */
	public static StunnelParameters run(int stunnelVer, String IP, IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand, byte[] guid) {
		StunnelParameters stunnelParameter = null;
		String kvmPort = getKVMPort(ipmiOEMPortServiceCommand);
		String vmPort = getVMPort(ipmiOEMPortServiceCommand, guid);

		switch (stunnelVer) {
		case 1:
			// Version 1 ignores the queried KVM port and always uses the fixed port 3520.
			stunnelParameter = new StunnelParameters.Builder(IP, "3520").command("iKVM").build();
			break;
		case 3:
			stunnelParameter = new StunnelParameters.Builder(IP, kvmPort).command("iKVM").build();
			break;
		case 5:
			stunnelParameter = new StunnelParameters.Builder(IP, kvmPort).command("iKVM").build();
			break;
		case 7:
			stunnelParameter = new StunnelParameters.Builder(IP, kvmPort).command("iKVM").build();
			break;
		case 9:
			// Ports and commands are matched by position: index 0 is the KVM port with "iKVM", and
			// index 1 is the virtual media port with "VirtualMedia".
			stunnelParameter = new StunnelParameters.Builder(IP, Arrays.asList(kvmPort, vmPort))
										.commands(Arrays.asList("iKVM", "VirtualMedia")).build();
			break;
		case 11:
		case 13:
			stunnelParameter = new StunnelParameters.Builder(IP, Arrays.asList(kvmPort, vmPort))
										.commands(Arrays.asList("iKVM", "VirtualMedia")).build();
			break;
		default:
			stunnelParameter = new StunnelParameters.Builder(IP, kvmPort).command("iKVM").build();
			break;
		}
		// The Builder's CAMode is never set in this method, so the built object holds 0 from the
		// Builder's int default until this call overrides it.
		int CAMode = getCAMode(stunnelVer);
		stunnelParameter.setCAMode(CAMode);
		return stunnelParameter;
	}

	public static StunnelParameters runByFunction(int stunnelVer, String IP, IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand, byte[] guid,
			String... args){
		StunnelParameters stunnelParameter = null;
		// A null varargs array yields a null result rather than an empty parameter set; a
		// zero-length array instead builds one with empty lists.
		if (args == null) {
			System.out.println("Unknow method");
			return stunnelParameter;
		}
		List<String> portList = new ArrayList<String>();
		List<String> commandList = new ArrayList<String>();
		// Each accepted argument adds exactly one port and one command, so the two lists stay the
		// same length and aligned. For example, ("ko", "8080", "abc") gives ports [kvm, "8080"]
		// and commands ["ko", "Unknow"], and "abc" is dropped with a message.
		for(int i = 0; i<args.length; i++){
			if ("iKVM".equalsIgnoreCase(args[i]) || "ko".equalsIgnoreCase(args[i]) || "sc".equalsIgnoreCase(args[i])) {
				String kvmPort = getKVMPort(ipmiOEMPortServiceCommand);
				portList.add(kvmPort);
				// The label is stored as the caller typed it, so "IKVM" stays "IKVM" even though
				// it matched case-insensitively.
				commandList.add(args[i]);
			} else if("VirtualMedia".equalsIgnoreCase(args[i])){
				String vmPort = getVMPort(ipmiOEMPortServiceCommand, guid);
				portList.add(vmPort);
				commandList.add(args[i]);
			} else {
				try {
					int port = Integer.parseInt(args[i]);
					if(port < 0){
						System.out.println("Port should be a positve number");
					} else {
						portList.add(args[i]);
						commandList.add("Unknow");
					}
				} catch (Exception e) {
					System.out.println("Not defiend type or valid Port");
				}
			}
		}
		int CAMode = getCAMode(stunnelVer);
		stunnelParameter = new StunnelParameters.Builder(IP, portList).commands(commandList).
				CAMode(CAMode).build();
		return stunnelParameter;
	}

	/**
	 * Versions 1 and 3 map to 0, and versions 7 and 9 map to 2. Version 5, versions 11 and 13, and
	 * every unlisted version map to 1.
	 */
	public static int getCAMode(int stunnelVer){
		int CAMode = 1;
		switch (stunnelVer) {
		case 1:
			CAMode = 0;
			break;
		case 3:
			CAMode = 0;
			break;
		case 5:
			CAMode = 1;
			break;
		case 7:
			CAMode = 2;
			break;
		case 9:
			CAMode = 2;
			break;
		case 11:
		case 13:
			CAMode = 1;
			break;
		default:
			CAMode = 1;
			break;
		}
		return CAMode;
	}

	private static String getKVMPort(IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand){
		String kvmPort = DefaultPort.KVM.getValue() + "";
		try {
			// The int returned for index 2 is converted to its decimal string.
			kvmPort = String.valueOf(ipmiOEMPortServiceCommand.getPort((byte) 2));
		} catch (Exception e) {
			kvmPort = DefaultPort.KVM.getValue() + "";
		}
		return kvmPort;
	}
	
	private static String getVMPort(IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand, byte[] guid){
		String vmPort = DefaultPort.VM.getValue()+ "";
		byte vmPortIndex = 3;
		// When either GUID check in IPMIMessagingCommand matches, the virtual media port is read
		// from index 18 instead of 3.
		if (IPMIMessagingCommand.isP8DTUGUID(guid) || IPMIMessagingCommand.isPOWER9GUID(guid)) {
			vmPortIndex = 18;
		}
		try {
			vmPort = String.valueOf(ipmiOEMPortServiceCommand.getPort(vmPortIndex));
		} catch (Exception e) {
			vmPort = DefaultPort.VM.getValue()+ "";
		}
		return vmPort;
	}
	
	enum DefaultPort 
	{ 
		KVM(5900), SC(5900), KO(5900), VM(623);
	    private int value; 
	    /**
	     * KVM, SC and KO share 5900, so later puts overwrite earlier ones: getByValue(5900)
	     * returns KO, getByValue(623) returns VM, and any other number returns null.
	     */
	    private static Map<Integer, DefaultPort> portMap = new HashMap<Integer, DefaultPort>();
	 
	    private DefaultPort(int value) {
	        this.value = value;
	    }
	 
	    static {
	        for (DefaultPort myEnum : DefaultPort.values()) {
	        	portMap.put(myEnum.getValue(), myEnum);
	        }
	    }
	 
	    public int getValue() {
	        return value;
	    }
	 
	    public static DefaultPort getByValue(int number) {
	        return portMap.get(number);
	    }
	}
}
