/*
 * Picks the session controller to use for a BMC.
 */
package com.velvera.ipmi;

public class IPMIVersion {
	/**
	 * The BMCs spoken to are IPMI v1.5 over LAN, so every config gets the straight-password
	 * session controller.
	 */
	public static ISessionController getSessionController(IPMIInterfaceConfig config) {
		// The config is ignored, and a new controller is made on each call.
		return new IPMISessionController();
	}
}
