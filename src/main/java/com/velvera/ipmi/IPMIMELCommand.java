package com.velvera.ipmi;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Get MEL from BMC
 */
public class IPMIMELCommand extends IPMICommand {

	// opcode
	public static final byte MEL_DOWNLOAD_OPCODE = 0x16;

	private ArrayList<Object[]> melEntryArrayList = null;

	// pattern
	private final Pattern checkPattern= Pattern.compile("(\\ +\\d+\\ +\\d+)");
	private final Pattern fw1Pattern = Pattern.compile("(\\d+.+\\d+\\d \\d+\\:+\\d+\\:\\d+)" + // date
			" (\\p{Alpha}+.*):(.*):(.*):(.*\\.)" + // info
			" (.*):(\\p{Alpha}+)"); // ok
	private final Pattern fw2Pattern = Pattern.compile(".*\\ (\\d{4}\\/\\d{2}\\/\\d{2},\\d{2}\\:\\d{2}\\:\\d{2})" + // date
			" (\\S+) (\\S+) (\\S+) (.*)");

	/**
	 * Constructor
	 * 
	 * @param ipmiInterface
	 */
	public IPMIMELCommand(IPMIInterface ipmiInterface) {
		super(ipmiInterface);
		melEntryArrayList = new ArrayList<Object[]>();
	}

	/**
	 * Update MEL log
	 * 
	 * @return true if MEL log update successfully, otherwise false.
	 * @throws Exception if the download fails.
	 */
	public boolean update() throws Exception {
		IPMIBMCFileCommand ipmiBMCFileCommand = new IPMIBMCFileCommand(ipmiInterface);
		// get raw data from ipmi channel (general file download)
		byte[] melByteArray = ipmiBMCFileCommand.generalFileDownloadbyArray(MEL_DOWNLOAD_OPCODE, false, false);

		// parser raw data
		return melParser(melByteArray);
	}

	/**
	 * Clear MEL log
	 * 
	 * @return true if clear ok, otherwise false.
	 */
	public boolean clear() {
		IPMIOEMCommand ipmioemCommand = new IPMIOEMCommand(ipmiInterface);
		return ipmioemCommand.clearSyslog();
	}

	/**
	 * Get all parsered MEL entries
	 * 
	 * @return melEntryArrayList
	 */
	public ArrayList<Object[]> getEntryArrayList() {
		return melEntryArrayList;
	}

	/**
	 * Get last events
	 * 
	 * @param lastEvent number of events from the end
	 * @return a copy of the last entries
	 */
	public ArrayList<Object[]> getEntryArrayList(int lastEvent) {
		// Counts back from the end: with 10 entries and lastEvent 3 this asks for 8..10. A
		// lastEvent of 0 gives an empty list. One above the size gives a negative start and
		// subList throws.
		return getEntryArrayList(melEntryArrayList.size() - lastEvent + 1, melEntryArrayList.size());
	}

	/**
	 * Get melEntryArrayList from first event to last event
	 * 
	 * @param beginIndex first entry, begin from 1.
	 * @param endIndex last entry, inclusive.
	 * @return ArrayList<Object[]>
	 */
	public ArrayList<Object[]> getEntryArrayList(int beginIndex, int endIndex) {
		ArrayList<Object[]> arrayList = new ArrayList<Object[]>();
		// Turns the 1-based inclusive range into subList's 0-based, end-exclusive range and copies
		// it into a new list. The row arrays themselves are shared.
		arrayList.addAll(melEntryArrayList.subList(beginIndex -1, endIndex));
		return arrayList;
	}

	/**
	 * Get total entry size
	 * 
	 * @return number of entries
	 */
	public int getEntrySize() {
		return melEntryArrayList.size();
	}

	/**
	 * Hidden method , for parser raw data
	 * Checks the first line and skips it when it matches the check pattern.
	 * @return true if the first line matches the check pattern
	 */
	private boolean isFW2Pattern(String melString, Scanner scanner) {
		// get first line (the whole text when it has no line break)
		int lineEnd = melString.indexOf('\n');
		String firstLine = lineEnd < 0 ? melString : melString.substring(0, lineEnd);

		// check pattern with first line
		Matcher checkMatcher = checkPattern.matcher(firstLine);
		if (checkMatcher.find()) {
			// skip first line
			scanner.nextLine();
			return true;
		}

		return false;
	}

	/**
	 * Hidden method, for parser raw data
	 * Do parser ...
	 * @param byteArray
	 */
	private boolean melParser(byte[] byteArray) {

		// Returns before the clear below, so earlier entries survive an empty or missing download.
		if (byteArray == null || byteArray.length == 0)
			return false;

		// Counts only matched lines, starting at 1 to line up with the 1-based range getters.
		int index = 1;

		// byteArray -> String
		String melString = new String(byteArray);

		// parser melString
		Scanner scanner = new Scanner(melString);
		// Also consumes the first line when it matches checkPattern, so the loop never parses it.
		// True selects fw2Pattern, whose five groups are stored in order. False selects
		// fw1Pattern, whose groups are stored as 1, 7, 2, 6, 3.
		boolean isFW2Pattern = isFW2Pattern(melString, scanner);
		// determine what pattern to use
		Pattern pattern = isFW2Pattern ? fw2Pattern : fw1Pattern;

		Vector<String> singleRowEntry = new Vector<String>();
		String line;

		melEntryArrayList.clear();

		while (scanner.hasNextLine()) {
			// get a line
			line = scanner.nextLine();
			// matcher
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				// The vector is reused, and toArray gives each stored row its own array.
				singleRowEntry.clear();

				// add the running index
				singleRowEntry.add(String.valueOf(index++));

				// add the groups in display order
				if (isFW2Pattern) {
					singleRowEntry.add(matcher.group(1));
					singleRowEntry.add(matcher.group(2));
					singleRowEntry.add(matcher.group(3));
					singleRowEntry.add(matcher.group(4));
					singleRowEntry.add(matcher.group(5));		
				} else {
					singleRowEntry.add(matcher.group(1));
					singleRowEntry.add(matcher.group(7));
					singleRowEntry.add(matcher.group(2));
					singleRowEntry.add(matcher.group(6));
					singleRowEntry.add(matcher.group(3));					
				}
				// add the row into the entry list
				melEntryArrayList.add(singleRowEntry.toArray());
			} else {
				// line not match any pattern
				System.out.println("This line not match:");
				System.out.println(line);
			}
		}

		// close scanner
		scanner.close();
		return true;
	}

}
