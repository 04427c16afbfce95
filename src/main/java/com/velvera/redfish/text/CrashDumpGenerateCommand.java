/*
 * Asks a Redfish service to create a host crash dump. runCommand first sends a GET to the dump
 * service and stops with status 153 on a 404. It then posts a create request, setting status 0 for
 * responses 200 through 210; otherwise it prints the client's result and sets 149.
 */
package com.velvera.redfish.text;

import com.velvera.ipmi.text.MOut;
import com.velvera.redfish.BasicAuthClient;
import com.velvera.redfish.RedfishCommand;
import com.velvera.redfish.RedfishGlobalDefine;

public class CrashDumpGenerateCommand extends RedfishCommand {
	public final static String DUMPGENERATE = "/redfish/v1/DumpService/Actions/DumpService.CreateDump";

	@Override
	public void runCommand() throws Exception {

		String url = "https://" + config.getIp() + "/" + DUMPGENERATE;
		BasicAuthClient bc = new BasicAuthClient(config);
		int result = bc.send_https_get("https://" + config.getIp() + "/" + RedfishGlobalDefine.DUMPSERVICE);
		if (result == 404) {
			MOut.G(this).println("Not supported device");
			this.statusCode = 153;
			return;
		}
		// The dump type is sent as a fixed JSON string, so this command only ever requests a host
		// dump.
		String body="{\"DumpType\":\"Host Dump\"}";
		result = bc.send_https_post(url, body);
		if (result >= 200 && result <= 210) {
			MOut.G(this).println("Done");
			statusCode = 0;
		} else {
            bc.printResult();
            MOut.G(this).println("Failed");
            statusCode = 149;
        }
	}
}
