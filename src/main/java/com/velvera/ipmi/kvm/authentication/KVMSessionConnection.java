/*
 * Stores the address and credentials once, then on each getLoginUser call makes a new basic-auth
 * client, requests the KVM login resource over HTTPS and reads the user name and password from the
 * JSON answer.
 */
package com.velvera.ipmi.kvm.authentication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.redfish.BasicAuthClient;
import com.velvera.redfish.RedfishGlobalDefine;

/**
 * Asks the BMC, over Redfish, for a one-time login for its KVM and virtual-media services.
 */
public class KVMSessionConnection {
	public static final String KVM_LOGIN_PATH = RedfishGlobalDefine.DEFAULT_ROOT_PATH + "Managers/1/Oem/KVMLogin";

	private final IPMIInterfaceConfig config = new IPMIInterfaceConfig();

	public KVMSessionConnection(String ip, String user, String pw) {
		config.setIp(ip);
		config.setUserName(user);
		config.setPassword(pw);
	}

	/**
	 * The login the BMC hands out, or null when it refuses.
	 */
	public KVMUser getLoginUser() throws Exception {
		BasicAuthClient client = new BasicAuthClient(config);
		// Any status other than 200 gives null instead of an exception.
		if (client.send_https_get(RedfishGlobalDefine.HTTPS + config.getIp() + KVM_LOGIN_PATH) != 200)
			return null;
		JsonNode login = new ObjectMapper().readTree(client.getResponseString());
		// A missing field is a missing node, whose asText is an empty string, so a partial answer
		// yields empty credentials instead of null.
		return new KVMUser(login.path("UserName").asText(), login.path("Password").asText());
	}
}
