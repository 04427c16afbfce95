/*
 * Downloads a host crash dump from a Redfish service into a local tar.gz file named by the first
 * parameter. runCommand first sends a GET to the dump service and stops with status 153 on a 404.
 * It then posts the download request and sets status 0 for a response code from 200 through 210,
 * otherwise 149.
 */
package com.velvera.redfish.text;

import com.velvera.ipmi.text.MOut;
import com.velvera.redfish.BasicAuthClient;
import com.velvera.redfish.RedfishCommand;
import com.velvera.redfish.RedfishGlobalDefine;

public class CrashDumpDownloadCommand extends RedfishCommand {
	public final static String DUMPDOWNLOAD = "/redfish/v1/DumpService/Dumps/HostCrashDump/Actions/Dump.Download";

	@Override
	public boolean preValidate() {
		if (null == parameters) {
            MOut.G(this).println("File name is needed (tar.gz)");
            return false;
        }
		// Only the first parameter is checked, and it must end with tar.gz: "crash.tar.gz" passes,
		// "crash.tgz" fails.
		if (parameters[0].endsWith("tar.gz") == false) {
            MOut.G(this).println("File name should end with tar.gz");
            return false;
        }
		return true;
	}

	@Override
	public void runCommand() throws Exception {

		String url = "https://" + config.getIp() + "/" + DUMPDOWNLOAD;
		BasicAuthClient bc = new BasicAuthClient(config);
		int result = bc.send_https_get("https://" + config.getIp() + "/" + RedfishGlobalDefine.DUMPSERVICE);
		if (result == 404) {
			MOut.G(this).println("Not supported device");
			this.statusCode = 153;
			return;
		}
		
		// The first parameter is passed to the client as the local file name.
		result = bc.send_http_post_download(url,parameters[0]);
		// Any code from 200 through 210 counts as success, so 202 gives status 0.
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
