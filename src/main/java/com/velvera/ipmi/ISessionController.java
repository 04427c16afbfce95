/*
 * Defines the contract for opening an IPMI session from a config.
 */
package com.velvera.ipmi;

public interface ISessionController {
	/**
	 * Opens an IPMI session on the BMC of the config. Never throws: on failure it prints why and
	 * returns null.
	 */
	IPMIInterface startup(IPMIInterfaceConfig config);
}
