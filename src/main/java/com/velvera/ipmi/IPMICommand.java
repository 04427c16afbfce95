/*
 * Gives each command class a shared interface field and one send path, so subclasses pass only
 * netFn, command and data bytes.
 */
package com.velvera.ipmi;

/**
 * Base of the IPMI command classes: they talk through the interface of an open session.
 */
public class IPMICommand {
	protected IPMIInterface ipmiInterface;

	public IPMICommand(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	public IPMIInterface getIPMIInterface() {
		return ipmiInterface;
	}

	public void setIPMIInterface(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	/**
	 * Sends a request on the session and returns the response data. Without an interface, as
	 * after a failed login, it throws.
	 */
	protected byte[] send(int netFn, int cmd, byte... data) throws IPMIException {
		// This turns a missing session into an IPMIException with completion code 0, which callers
		// already catch, instead of a NullPointerException.
		if (ipmiInterface == null)
			throw new IPMIException("No IPMI session");
		return ipmiInterface.sendCommand(netFn, cmd, data);
	}
}
