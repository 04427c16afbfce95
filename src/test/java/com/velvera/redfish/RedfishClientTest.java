/*
 * Exercises the two Redfish clients against the HTTPS service at StandIn.PLAIN, using GET, POST
 * and a POST that saves its response body to a file. BasicAuthClient with the right password gets
 * 200 and with a wrong one gets 401. SessionLoginClient works until closeSession and gets 401
 * afterwards. Each send method returns the status code, and the body is read afterwards through
 * getResponseString.
 */
package com.velvera.redfish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvera.StandIn;
import com.velvera.ipmi.GlobalDefine;
import com.velvera.ipmi.IPMIInterfaceConfig;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedfishClientTest {
    private static final String BASE = "https://" + StandIn.PLAIN + RedfishGlobalDefine.DEFAULT_ROOT_PATH;
    private static final String CREATE_DUMP = "DumpService/Actions/DumpService.CreateDump";

    @Test
    void basicAuthClientGetsPostsAndDownloads(@TempDir Path dir) throws Exception {
        BasicAuthClient client = new BasicAuthClient(StandIn.bmc(StandIn.PLAIN));
        assertEquals(200, client.send_https_get(BASE + "Systems/1/"));
        assertTrue(client.getResponseString().contains("\"Id\":\"1\""));
        // The CreateDump action accepts only the DumpType Host Dump; BMC Dump is refused with 400.
        assertEquals(400, client.send_https_post(BASE + CREATE_DUMP, "{\"DumpType\":\"BMC Dump\"}"));
        assertEquals(200, client.send_https_post(BASE + CREATE_DUMP, "{\"DumpType\":\"Host Dump\"}"));

        File file = dir.resolve("dump.tar.gz").toFile();
        // The download writes the response body to the given path, and a 404 answer leaves no file
        // behind, as the missing file check shows.
        assertEquals(200, client.send_http_post_download(
                BASE + "DumpService/Dumps/HostCrashDump/Actions/Dump.Download", file.getPath()));
        assertTrue(file.length() > 0);
        File missing = dir.resolve("missing.tar.gz").toFile();
        assertEquals(404, client.send_http_post_download(BASE + "Nothing", missing.getPath()));
        assertFalse(missing.exists());

        assertEquals(401, new BasicAuthClient(StandIn.bmc(StandIn.PLAIN, "wrong")).send_https_get(BASE + "Systems/1/"));
    }

    @Test
    void sessionLoginClientWorksUntilItsSessionIsClosed() throws Exception {
        IPMIInterfaceConfig config = StandIn.bmc(StandIn.PLAIN);
        SessionLoginClient client = new SessionLoginClient(config);
        assertEquals(200, client.send_https_get(BASE + "Systems/1/"));
        assertTrue(client.getResponseString().contains("\"Id\":\"1\""));
        assertEquals(200, client.send_https_post(BASE + CREATE_DUMP, "{\"DumpType\":\"Host Dump\"}"));
        // a login reply without a session id is an error; it leaves the session to close as it was
        assertThrows(NumberFormatException.class, () -> client.setSessionID("{}"));
        GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL = 1; // as the main does: closeSession then reads the answer's body
        try {
            client.closeSession();
        } finally {
            GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL = 0;
        }
        // After closeSession the same client gets 401, so its session is no longer accepted.
        assertEquals(401, client.send_https_get(BASE + "Systems/1/"));
    }

    @Test
    void failedSessionLoginLeavesTheClientUnauthorized() throws Exception {
        SessionLoginClient client = new SessionLoginClient(StandIn.bmc(StandIn.PLAIN, "wrong"));
        // A failed login does not throw from the constructor; the client only sees 401 on its
        // first request.
        assertEquals(401, client.send_https_get(BASE + "Systems/1/"));
    }
}
