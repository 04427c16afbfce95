/*
 * Uses the single VirtualStorageManager instance to read the virtual-storage device status of two
 * BMCs, one reached directly and one reached through stunnel. It checks the status text for each
 * BMC, the combined status keyed by address, the stunnel folder holding bmc.pem, and the message
 * for a refused login. The manager's cached storages and the static mountedStunnelFolderMap carry
 * state from one test to the next. The tunnel behind the cached storage is stopped once, after all
 * the tests.
 */
package tw.com.obterel.vstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvera.StandIn;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.stunnel.StunnelUtility;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Virtual storage of a BMC without stunnel (127.0.0.1) and of one with stunnel version 11
 * (127.0.0.4), reached through a real stunnel.
 */
class VirtualStorageManagerTest {
    private static final String DEVICES = "Device 1 : No disk emulation set.\nDevice 2 : No disk emulation set.\n";

    // the tunnel that the cached storage of 127.0.0.4 goes through
    private static String storageTunnel;

    @AfterAll
    static void stopTunnel() {
        StunnelUtility.stopStunnel(storageTunnel);
    }

    @Test
    void storagesAreCreatedAndListedForBothBmcs() throws Exception {
        VirtualStorageManager manager = VirtualStorageManager.getInstance();
        assertEquals("None", manager.getMountStatus());
        IPMIInterfaceConfig plain = StandIn.bmc(StandIn.PLAIN);
        IPMIInterfaceConfig tunnelled = StandIn.bmc(StandIn.STUNNEL_11);

        assertEquals(DEVICES, manager.getVirtualStorage(plain).mountStatus());
        assertEquals(DEVICES, manager.getVirtualStorage(tunnelled).mountStatus());
        assertTrue(manager.isVirtualStorageExist(tunnelled));
        // The folder is kept in a static field so that stopTunnel can stop its tunnel after all
        // tests have run, and it holds the BMC certificate as bmc.pem.
        storageTunnel = VirtualStorageManager.mountedStunnelFolderMap.get(StandIn.STUNNEL_11);
        assertTrue(new File(storageTunnel, "bmc.pem").exists());

        String all = manager.getMountStatus();
        // The combined status lists each BMC as its address in brackets and a colon, followed by
        // its device lines.
        assertTrue(all.contains("[127.0.0.1]:\n" + DEVICES) && all.contains("[127.0.0.4]:\n" + DEVICES), all);
    }

    @Test
    void statusIsReadThroughATunnelThatIsThenStopped() throws Exception {
        VirtualStorageManager manager = VirtualStorageManager.getInstance();
        assertEquals(DEVICES, manager.getStatus(StandIn.bmc(StandIn.STUNNEL_11)));
        assertFalse(new File(VirtualStorageManager.mountedStunnelFolderMap.get(StandIn.STUNNEL_11)).exists());
        assertEquals(DEVICES, manager.getMountStatus(StandIn.bmc(StandIn.PLAIN)));
    }

    @Test
    void refusedLoginIsReported() throws Exception {
        String status = VirtualStorageManager.getInstance().getMountStatus(StandIn.bmc(StandIn.PLAIN, "wrong"));
        // A wrong password gives a message naming the user, not an exception.
        assertEquals("The BMC refused the login of ADMIN.\n", status);
    }
}
