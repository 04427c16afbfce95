/*
 * Command-line entry point. The first three arguments name the BMC and the login, and the rest are
 * command words run as a BTask, whose buffered output is printed once the task ends.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.task.BTask;

import java.util.Arrays;

/**
 * The program start: java -jar velvera-ipmi.jar <bmc-ip> <user> <password> <command words...>
 */
public class Main {
    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs the command line as a task, prints its output and returns its exit code; 180 after the
     * usage when the words name no command.
     */
    public static int run(String[] args) {
        // With fewer than four arguments no task runs and only the usage is printed.
        if (args.length >= 4) {
            BTask task = new BTask(args[0], args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
            task.run();
            System.out.print(task.getMOut().getBufferContent());
            task.clearMessageLinkForGC();
            // A task exit code of 180 also falls through to the usage. Any other code, including
            // 0, is returned as is.
            if (task.exitCode != 180)
                return task.exitCode;
        }
        System.out.println("Usage: java -jar velvera-ipmi.jar <bmc-ip> <user> <password> <command>");
        System.out.println("Commands:");
        Parser parser = new Parser();
        // Lists every command path of a fresh Parser's tree: crashdump generate, crashdump
        // download and rsc.
        for (String line : parser.getCommandLines(parser.getArgumentRoot()))
            System.out.println("  " + line);
        return 180;
    }
}
