/*
 * Runs IPMIMELCommand over real IPMI sessions against the BMCs that StandIn starts. The tests
 * cover parsing of both log formats, the entry accessors, clearing, and the behaviour with a
 * failed login or without a session.
 */
package com.velvera.ipmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvera.StandIn;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The MEL of the stand-ins, downloaded over an IPMI session.
 */
class IPMIMELCommandTest {

    /**
     * Fails the test at once when the session cannot be opened, instead of passing null on.
     */
    private static IPMIInterface session(String ip) throws Exception {
        IPMIInterfaceConfig config = StandIn.bmc(ip);
        IPMIInterface ipmi = IPMIVersion.getSessionController(config).startup(config);
        assertTrue(ipmi != null);
        return ipmi;
    }

    @Test
    void firstFormatIsParsedAndClearEmptiesTheBmcLog() throws Exception {
        IPMIInterface ipmi = session(StandIn.PLAIN);
        IPMIMELCommand mel = new IPMIMELCommand(ipmi);
        // the log is longer than one download chunk
        assertTrue(mel.update());
        // The fw1 resource is expected to give three entries. Each is an Object[] of six strings:
        // number, time, direction, sensor type, severity and description.
        assertEquals(3, mel.getEntrySize());
        assertArrayEquals(new Object[] { "1", "2026/12/01 10:11:12", "Assert", "Power Supply", "Critical", "PS A1" },
                mel.getEntryArrayList().get(0));
        // getEntryArrayList(2) is expected to give two entries starting at number 2, and
        // getEntryArrayList(0) none.
        List<Object[]> last = mel.getEntryArrayList(2);
        assertEquals(2, last.size());
        assertEquals("2", last.get(0)[0]);
        // getEntryArrayList(3, 3) is expected to give just entry 3, whose direction is Deassert.
        assertEquals("Deassert", mel.getEntryArrayList(3, 3).get(0)[2]);
        assertEquals(0, mel.getEntryArrayList(0).size());

        // clear empties the log on the BMC, so a new command's update finds nothing and returns
        // false.
        assertTrue(mel.clear());
        IPMIMELCommand after = new IPMIMELCommand(ipmi);
        assertFalse(after.update());
        assertEquals(0, after.getEntrySize());
        // a failed download keeps the entries read before
        assertFalse(mel.update());
        assertEquals(3, mel.getEntrySize());
        ipmi.close();
    }

    @Test
    void secondFormatSkipsItsHeaderAndUnmatchedLines() throws Exception {
        IPMIInterface ipmi = session(StandIn.OTHER_TYPE);
        IPMIMELCommand mel = new IPMIMELCommand(ipmi);
        assertTrue(mel.update());
        // The second format is expected to give two entries, with its header and unmatched lines
        // dropped and the comma kept in the time field.
        assertEquals(2, mel.getEntrySize());
        assertArrayEquals(new Object[] { "2", "2026/12/01,10:12:00", "Fan_C2",
                "Info", "Deassert", "Speed normal" }, mel.getEntryArrayList(2, 2).get(0));
        ipmi.close();
    }

    @Test
    void sessionFailuresAndMissingSessionsAreReported() throws Exception {
        IPMIInterfaceConfig config = StandIn.bmc(StandIn.PLAIN, "wrong");
        // A wrong password and an unknown user both make startup return null rather than throw.
        assertNull(IPMIVersion.getSessionController(config).startup(config));
        config.setUserName("nobody");
        assertNull(IPMIVersion.getSessionController(config).startup(config));
        // commands without a session, as after a failed login
        assertFalse(new IPMIMELCommand(null).clear());
        assertFalse(new IPMIOEMPortServiceCommand(null).checkStunnelSupport());
        // no BMC answers on this address
        assertNull(IPMIMessagingCommand.getSystemGUIDByIP("127.0.0.9"));
    }
}
