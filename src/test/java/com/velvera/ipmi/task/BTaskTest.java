/*
 * Runs a BTask holding a crashdump command against the BMC at StandIn.PLAIN. It checks the display
 * strings before the run, after the run and in a saved file, and checks that a command the parser
 * cannot complete ends with exit code 180.
 */
package com.velvera.ipmi.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvera.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BTaskTest {

    @Test
    void taskRunsInTheBackgroundAndKeepsItsOutput(@TempDir Path dir) throws Exception {
        StandIn.bmc(StandIn.PLAIN);
        BTask task = new BTask(StandIn.PLAIN, "ADMIN", "ADMIN",
                new String[] { "crashdump", "generate", "ab12-cd34-ef56-0011-2233-4455" });
        task.taskID = "7";
        assertEquals("WAIT", task.getStateString());
        assertEquals("No Exit Code", task.getExitCodeDisplay());
        assertEquals("no start time", task.getStartTimeDisplay());
        assertEquals("", task.getElapseTimeDisplay());

        // The task runs on its own thread, and join makes everything the task wrote visible to the
        // assertions that follow.
        Thread thread = new Thread(task);
        thread.start();
        thread.join();

        assertEquals("END", task.getStateString());
        assertEquals("0", task.getExitCodeDisplay());
        assertTrue(task.getElapseTimeDisplay().matches("00:00:\\d\\d"), task.getElapseTimeDisplay());
        assertTrue(task.getStartTimeDisplay().matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(task.getEndTimeDisplay().matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // In the header the password shows as five asterisks and the last command word as a run of
        // asterisks. The same words appear in clear in the command array.
        assertEquals("TaskID : 7 [Status = END] [Command : 127.0.0.1 ADMIN ***** crashdump generate "
                + "***************************** ]\nDone\n\nTaskID : 7 [STatus = END]\n", task.getMessageDisplay(true));

        Path saved = dir.resolve("task.txt");
        task.saveMessageToFile(saved.toString());
        // The saved file holds only the command output, without the TaskID header and footer that
        // getMessageDisplay(true) adds.
        assertEquals("Done\n", new String(Files.readAllBytes(saved)));
        task.clearMessageLinkForGC();
    }

    @Test
    void commandThatCannotBeParsedEndsWith180() {
        BTask task = new BTask(StandIn.PLAIN, "ADMIN", "ADMIN", new String[] { "crashdump" });
        task.run();
        // 180 is the same code that Main.run gives for an incomplete command in MainTest. The
        // message is just a newline because the command never ran.
        assertEquals(180, task.exitCode);
        assertEquals("\n", task.getMessageDisplay(false));
    }
}
