/*
 * Builds a file from repeated OEM download requests, each asking for the next chunk at the byte
 * count read so far. The answer's first four bytes give the total size, and the rest is appended,
 * until the bytes read reach that total.
 */
package com.velvera.ipmi;

import java.io.ByteArrayOutputStream;

/**
 * Downloads a file of the BMC in chunks (OEM File Download).
 */
public class IPMIBMCFileCommand extends IPMICommand {
	private static final int FILE_DOWNLOAD = 0x72;
	// bytes per request, so that one answer fits in an IPMI v1.5 message
	private static final int CHUNK = 200;

	public IPMIBMCFileCommand(IPMIInterface ipmiInterface) {
		super(ipmiInterface);
	}

	/**
	 * Reads the file of the opcode until its total size is read. showProgress prints the bytes
	 * read after each chunk; printContent prints the downloaded file as text.
	 */
	public byte[] generalFileDownloadbyArray(byte opcode, boolean showProgress, boolean printContent)
			throws IPMIException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		int total;
		do {
			int offset = file.size();
			// The offset goes out as four little-endian bytes and CHUNK as one unsigned byte
			// (0xC8). A 450-byte file takes requests at offsets 0, 200 and 400.
			byte[] answer = send(IPMIInterface.NETFN_OEM, FILE_DOWNLOAD, opcode, (byte) offset, (byte) (offset >> 8),
					(byte) (offset >> 16), (byte) (offset >> 24), (byte) CHUNK);
			// total size, then the bytes from offset
			total = ByteUtility.fourBytesToIntByLSBFirst(answer);
			// A data-less answer while bytes are still missing would loop forever, so it throws
			// instead. When the total is 0, the first answer ends the loop with an empty array.
			if (answer.length == 4 && total > offset)
				throw new IPMIException("File download stopped at " + offset + " of " + total + " bytes");
			file.write(answer, 4, answer.length - 4);
			if (showProgress)
				System.out.println("Downloaded " + file.size() + "/" + total + " bytes");
		} while (file.size() < total);
		if (printContent)
			System.out.println(new String(file.toByteArray()));
		return file.toByteArray();
	}
}
