/*
 * Starts one BmcStandIn per loopback address on first use and hands out IPMIInterfaceConfig
 * objects that point at it, so tests in different classes share the running instances. The running
 * map is guarded by the synchronized bmc method, and a JVM shutdown hook stops each instance.
 */
package com.velvera;

import com.velvera.bmcstandin.BmcStandIn;
import com.velvera.ipmi.IPMIInterfaceConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The BMC stand-ins the tests talk to, started in-process once per address and stopped when the
 * test JVM ends.
 */
public final class StandIn {
    public static final String PLAIN = "127.0.0.1";
    public static final String LOCKED_DOWN = "127.0.0.2";
    public static final String OTHER_TYPE = "127.0.0.3";
    public static final String STUNNEL_11 = "127.0.0.4";
    private static final Map<String, BmcStandIn> running = new HashMap<>();

    /**
     * 127.0.0.1: a plain BMC with the MEL of the first firmware format; 127.0.0.2: lockdown on, no
     * dump service; 127.0.0.3: a BMC type without the plain KVM, with the MEL of the second
     * format; 127.0.0.4: stunnel version 11. The config logs in as ADMIN with password.
     */
    public static synchronized IPMIInterfaceConfig bmc(String ip, String password) throws Exception {
        // Later calls for the same address reuse the running instance, even with another password,
        // since the settings depend only on the address.
        if (!running.containsKey(ip)) {
            // Any address other than the first three gets the stunnel settings.
            String[] settings = ip.equals(PLAIN) ? new String[] { "--mel", resource("/mel-fw1.txt") }
                    : ip.equals(LOCKED_DOWN) ? new String[] { "--lockdown", "--no-dump-service" }
                    : ip.equals(OTHER_TYPE) ? new String[] { "--guid-type", "9", "--mel", resource("/mel-fw2.txt") }
                    : new String[] { "--stunnel", "11" };
            // --ip and the address come first, followed by the per-address settings.
            String[] all = new String[settings.length + 2];
            all[0] = "--ip";
            all[1] = ip;
            System.arraycopy(settings, 0, all, 2, settings.length);
            BmcStandIn bmc = new BmcStandIn(all);
            bmc.start();
            // The hook is added once per address, after start, so only started instances get
            // stopped.
            Runtime.getRuntime().addShutdownHook(new Thread(bmc::stop));
            running.put(ip, bmc);
        }
        IPMIInterfaceConfig config = new IPMIInterfaceConfig();
        config.setIp(ip);
        config.setUserName("ADMIN");
        config.setPassword(password);
        return config;
    }

    public static IPMIInterfaceConfig bmc(String ip) throws Exception {
        return bmc(ip, "ADMIN");
    }

    private static String resource(String name) throws Exception {
        // Resolves a test resource on the classpath to a file path. getResource returns null for a
        // missing name, which then throws here.
        return new File(StandIn.class.getResource(name).toURI()).getPath();
    }
}
