/*
 * Holds a single public static field that any code can change at run time.
 */
package com.velvera.ipmi;

public class GlobalDefine {
	/**
	 * Above 0 the Redfish clients print each request and response.
	 */
	public static int SMCIPMITOOL_DEBUG_LEVEL = 0;
}
