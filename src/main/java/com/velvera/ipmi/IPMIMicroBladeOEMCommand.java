package com.velvera.ipmi;

/**
 * OEM codes of the MicroBlade chassis.
 */
public class IPMIMicroBladeOEMCommand {
	// middle-plane type of the half-size chassis: one row of supplies, two switches, one CMM
	public static final int E314 = 3;
}
