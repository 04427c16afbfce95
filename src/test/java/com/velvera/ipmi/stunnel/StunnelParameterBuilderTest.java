/*
 * Checks how StunnelParameterBuilder turns a stunnel version into three results: a list of
 * tunnelled ports, the matching command names and a CA mode. It is run once over a live IPMI
 * session, where IPMIOEMPortServiceCommand answers the port queries, and once with a port service
 * built on a null interface. Both lists are compared through their toString text, so the order of
 * entries matters: KVM comes first, then virtual media, then any extra ports.
 */
package com.velvera.ipmi.stunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velvera.StandIn;
import com.velvera.ipmi.IPMIInterface;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIOEMPortServiceCommand;
import com.velvera.ipmi.IPMIVersion;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Tunnel parameters from the port service of the stand-in, which answers 5900 for KVM and a
 * virtual-media port of 623.
 */
class StunnelParameterBuilderTest {

    /**
     * The lists are compared as text, so each expected string must match the order and the
     * bracketed, comma-space layout that toString gives.
     */
    private static void assertParameters(String ports, String commands, int caMode, StunnelParameters parameters) {
        assertEquals(ports, parameters.getportList().toString());
        assertEquals(commands, parameters.getCommandList().toString());
        assertEquals(caMode, parameters.getCAMode());
    }

    @Test
    void runAndRunByFunctionAskThePortService() throws Exception {
        IPMIInterfaceConfig config = StandIn.bmc(StandIn.PLAIN);
        IPMIInterface ipmi = IPMIVersion.getSessionController(config).startup(config);
        IPMIOEMPortServiceCommand ports = new IPMIOEMPortServiceCommand(ipmi);
        String ip = config.getIp();

        // Version 1 expects port 3520, not the 5900 that the port service answers, so its KVM port
        // does not come from the service. Version 9 adds virtual media on 623, and CA mode 2 goes
        // with versions 7 and 9.
        assertParameters("[3520]", "[iKVM]", 0, StunnelParameterBuilder.run(1, ip, ports, null));
        assertParameters("[5900]", "[iKVM]", 1, StunnelParameterBuilder.run(5, ip, ports, null));
        assertParameters("[5900]", "[iKVM]", 2, StunnelParameterBuilder.run(7, ip, ports, null));
        assertParameters("[5900, 623]", "[iKVM, VirtualMedia]", 2, StunnelParameterBuilder.run(9, ip, ports, null));
        assertParameters("[5900, 623]", "[iKVM, VirtualMedia]", 1, StunnelParameterBuilder.run(13, ip, ports, null));

        // Each extra word becomes an entry. sc and virtualmedia take 5900 and 623, the number 8080
        // is kept as its own port under the name Unknow, and -1 and telnet leave no entry at all.
        StunnelParameters parameters = StunnelParameterBuilder.runByFunction(11, ip, ports, null, "sc", "virtualmedia",
                "8080", "-1", "telnet");
        assertParameters("[5900, 623, 8080]", "[sc, virtualmedia, Unknow]", 1, parameters);
        assertEquals(ip, parameters.getBMCIP());
        // Passing no function words gives empty lists, but passing an explicit null array gives
        // null instead of empty parameters.
        assertParameters("[]", "[]", 0, StunnelParameterBuilder.runByFunction(3, ip, ports, null));
        assertNull(StunnelParameterBuilder.runByFunction(3, ip, ports, null, (String[]) null));
        ipmi.close();
    }

    @Test
    void portsFallBackToTheDefaultsWithoutASession() {
        IPMIOEMPortServiceCommand noSession = new IPMIOEMPortServiceCommand(null);
        assertParameters("[5900, 623]", "[iKVM, VirtualMedia]", 2, StunnelParameterBuilder.run(9, "127.0.0.1", noSession, null));
        assertParameters("[5900]", "[ko]", 1, StunnelParameterBuilder.runByFunction(5, "127.0.0.1", null, null, "ko"));
    }

    @Test
    void caModeFollowsTheVersion() {
        int[] versions = { 1, 3, 5, 7, 9, 11, 13, 99 };
        int[] modes = new int[versions.length];
        for (int i = 0; i < versions.length; i++)
            modes[i] = StunnelParameterBuilder.getCAMode(versions[i]);
        assertEquals("[0, 0, 1, 2, 2, 1, 1, 1]", Arrays.toString(modes));
    }
}
