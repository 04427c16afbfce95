/*
 * Runs one command-line command against a BMC as a background task and records its state (WAIT,
 * then RUNNING, then END), its start and end times, and its exit code. run calls beforeRunTask,
 * then runTask, then afterRunTask. runTask parses the argument tokens, creates a buffered MOut
 * registered under its Parser, executes the command and stores its status code. The display
 * methods read that state and output, masking the password and any key-shaped argument.
 * clearMessageLinkForGC drops the MOut registration once the task's output is no longer needed.
 */
package com.velvera.ipmi.task;

import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.text.Command;
import com.velvera.ipmi.text.CommandIncompleteException;
import com.velvera.ipmi.text.MOut;
import com.velvera.ipmi.text.MOutFactory;
import com.velvera.ipmi.text.Parser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BTask implements Runnable {

    /**
     * These are the values of status, which getStateString and getExitCodeDisplay read.
     */
    public final static int STATE_WAIT = 0;
    public final static int STATE_RUNNING = 1;
    public final static int STATE_END = 2;
    // OOB commandLine Parameters
    public String taskID;
    public String ip;
    public String id;
    public String pw;
    public String[] cmdString;
    // output Display
    public long startTime = 0;
    public long endTime = 0;
    public int status = STATE_WAIT;
    public int exitCode;
    // Manage MOut
    protected Parser parser;
    // Every Task has one MOut
    protected MOut aMout;

    public BTask() {
    }

    /**
     * aString holds the argument tokens that runTask parses. The password is also printed by
     * getCommandString, masked as one asterisk per character.
     */
    public BTask(String anIP, String an_id, String a_pw, String[] aString) {
        ip = anIP;
        id = an_id;
        pw = a_pw;
        cmdString = aString;
    }

    public MOut getMOut() {
        return aMout;
    }

    @Override
    public void run() {
        beforeRunTask();
        // The timestamps bracket only runTask, so time spent in the two hooks is excluded from the
        // elapsed time. A startTime of 0 is what the display methods treat as "not started".
        startTime = Calendar.getInstance().getTime().getTime();
        status = STATE_RUNNING;
        // If runTask throws an unchecked exception, status stays RUNNING, endTime stays 0 and
        // afterRunTask is not called.
        runTask();
        endTime = Calendar.getInstance().getTime().getTime();
        status = STATE_END;
        afterRunTask();
    }

    public void beforeRunTask() {
    }

    public void afterRunTask() {
    }

    public void runTask() {
        parser = new Parser();
        IPMIInterfaceConfig config = new IPMIInterfaceConfig();
        config.setIp(ip);
        config.setUserName(id);
        config.setPassword(pw);
        aMout = MOutFactory.createMOutInstanceWtihBufferOutput();
        // The MOut is registered under this parser, and clearMessageLinkForGC removes it by the
        // same key.
        MOut.addMOut(parser, aMout);
        Command command = null;
        try {
            // An incomplete command is swallowed here and leaves command null, which the next
            // check turns into exit code 180.
            command = parser.parse(parser.getArgumentRoot(), cmdString);
        } catch (CommandIncompleteException ex) {
        }

        if (command == null) {
            exitCode = 180;
            // Both early returns skip execute, but run still marks the task END with the chosen
            // code, 180 or 154.
            return;    // Give up indicate parameter problem
        }

        if (!command.isSupportBackgroundModeForTaskRunCommand) {
            exitCode = 154;
            return;    // command cannot run in background mode
        }

        command.setConfig(config);
        command.setOriginalParser(parser);

        try {
            // An exception from execute is printed to the command's output, and exitCode is still
            // taken from getStatusCode rather than set to an error value.
            command.execute();
        } catch (Exception ex) {
            MOut.G(command).println(ex.getMessage());
        }
        exitCode = command.getStatusCode();
    }

    public String getCommandString() {
        if (cmdString == null)
            return "";
        String cmd = ip + " " + id + " " + helpHidePW(pw) + " ";
        for (int i = 0; i < cmdString.length; i++) {
            cmd += (isOOBKey(cmdString[i]) ? helpHideOOBKey(cmdString[i]) : cmdString[i]) + " ";
        }
        return cmd;
    }

    public String getShortCommandString() {
        if (cmdString == null)
            return "";

        String cmd = "";
        for (int i = 0; i < cmdString.length; i++) {
            cmd += (isOOBKey(cmdString[i]) ? helpHideOOBKey(cmdString[i]) : cmdString[i]) + " ";
        }
        return cmd;
    }

    /**
     * The mask keeps the password's length, e.g. "secret" becomes "******".
     */
    public String helpHidePW(String pw) {
        String hidePW = "";
        for (int i = 0; i < pw.length(); i++)
            hidePW += "*";
        return hidePW;
    }

    private String helpHideOOBKey(String key) {
        StringBuffer keyBuffer = new StringBuffer();
        for (int ch = 0; ch < key.length(); ch++)
            keyBuffer.append("*");
        return keyBuffer.toString();
    }

    private boolean isOOBKey(String string) {
        // find() matches anywhere in the token, so any argument containing six hyphen-separated
        // word groups is masked in full, including prefixes such as "--key=".
        Pattern checkPattern = Pattern.compile("\\w+-\\w+-\\w+-\\w+-\\w+-\\w+");
        Matcher isMatch = checkPattern.matcher(string);
        return isMatch.find();
    }

    // Display
    public String getStateString() {
        switch (status) {
            case STATE_WAIT:
                return "WAIT";
            case STATE_RUNNING:
                return "RUNNING";
            case STATE_END:
                return "END";
            default:
                return "";
        }
    }

    /**
     * With tag true, the output is wrapped in a header line (ID, state and masked command) and a
     * footer line. Before runTask has created the MOut, the body is "No Message".
     */
    public String getMessageDisplay(boolean tag) {
        String content = "No Message";
        if (getMOut() != null) {
            content = getMOut().getBufferContent();    // ask stored Message
        }
        String result = "";
        if (tag) {
            result = "TaskID : "
                    + taskID
                    + " [Status = "
                    + getStateString()
                    + "] [Command : "
                    + getCommandString()
                    + "]\n";
        }
        result += content + "\n";
        if (tag)
            result += "TaskID : " + taskID + " [STatus = " + getStateString() + "]\n";
        return result;
    }

    public void saveMessageToFile(String filename) throws Exception {
        // This throws NullPointerException if called before runTask has created the MOut.
        getMOut().bufferToFile(filename);
    }

    public String getElapseTimeDisplay() {
        String elapse;
        // A finished task shows end minus start, a task that never started shows an empty string,
        // and a running task shows the time elapsed so far.
        if (endTime != 0)
            elapse = BTaskManager.printTimeString(endTime - startTime);
        else if (startTime == 0)
            elapse = "";
        else
            elapse =
                    BTaskManager.printTimeString(Calendar.getInstance().getTime().getTime() - startTime);
        return elapse;
    }

    public String getStartTimeDisplay() {
        if (startTime == 0) {
            return "no start time";
        }
        // The pattern has no year and formats in the default time zone.
        SimpleDateFormat f = new SimpleDateFormat("MM/dd HH:mm:ss");
        String s = f.format(new Date(startTime));
        return s;
    }

    public String getEndTimeDisplay() {
        if (endTime == 0) {
            return "no end time";
        }
        SimpleDateFormat f = new SimpleDateFormat("MM/dd HH:mm:ss");
        String e = f.format(new Date(endTime));
        return e;
    }

    public String getExitCodeDisplay() {
        // exitCode defaults to 0, so it is shown only after END to avoid reporting that default as
        // a result.
        if (status != STATE_END)
            return "No Exit Code";
        else
            return "" + exitCode;
    }

    public void clearMessageLinkForGC() {
        // Before runTask, parser is null and nothing is removed.
        if (parser != null)
            MOut.removeMOut(parser);
    }
}
