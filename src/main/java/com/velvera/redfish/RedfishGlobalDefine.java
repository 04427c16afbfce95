/*
 * Path constants for Redfish URLs, joined by concatenation, so SESSION_PATH becomes
 * "/redfish/v1/SessionService/Sessions/", ending in a slash so an id can be appended.
 */
package com.velvera.redfish;

public class RedfishGlobalDefine {
	public final static String HTTPS = "https://";
	public final static String REDFISH_PATH = "/redfish/";
	public final static String VERSION="v1/";
	public final static String DEFAULT_ROOT_PATH = REDFISH_PATH+VERSION;
	public final static String SESSION_PATH = REDFISH_PATH+VERSION+"SessionService/Sessions/";
	public final static String DUMPSERVICE = REDFISH_PATH+VERSION+ "DumpService/";
}
