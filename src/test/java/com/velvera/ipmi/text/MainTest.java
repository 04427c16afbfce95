/*
 * Drives Main.run with full argument lists against three BMCs that are started once for the whole
 * class, and captures what it prints. The tests check the exit codes and output of the crashdump
 * and rsc commands, the usage text printed for unknown or short commands, and how Parser maps
 * words to Command objects. The run helper swaps System.out for each call and stores the captured
 * text in output, so each assertion reads only the output of the most recent call.
 */
package com.velvera.ipmi.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvera.StandIn;
import com.velvera.redfish.text.CrashDumpGenerateCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The typed commands, through the program start.
 */
class MainTest {
    private String output;

    @BeforeAll
    static void startBmcs() throws Exception {
        StandIn.bmc(StandIn.PLAIN);
        StandIn.bmc(StandIn.LOCKED_DOWN);
        StandIn.bmc(StandIn.OTHER_TYPE);
    }

    /**
     * The arguments are laid out as ip, user ADMIN, password, then the command words, so a test
     * passes only the command words and the password.
     */
    private int run(String ip, String password, String... words) {
        String[] args = new String[words.length + 3];
        args[0] = ip;
        args[1] = "ADMIN";
        args[2] = password;
        System.arraycopy(words, 0, args, 3, words.length);
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            return Main.run(args);
        } finally {
            System.setOut(console);
            output = captured.toString();
        }
    }

    @Test
    void crashDumpIsGeneratedAndDownloadedAsTarGz(@TempDir Path dir) throws Exception {
        assertEquals(0, run(StandIn.PLAIN, "ADMIN", "crashdump", "generate"));
        assertEquals("Done\n", output);

        File dump = dir.resolve("dump.tar.gz").toFile();
        // Command words match regardless of case, so CrashDump Download reaches the same command
        // as the lower-case form used above.
        assertEquals(0, run(StandIn.PLAIN, "ADMIN", "CrashDump", "Download", dump.getPath()));
        assertTrue(output.endsWith("Done\n"), output);
        byte[] header = new byte[512];
        try (GZIPInputStream tar = new GZIPInputStream(new FileInputStream(dump))) {
            new DataInputStream(tar).readFully(header);
        }
        // The first 512 bytes of the stream are the tar header: the name field at offset 0 ends in
        // a NUL, and the ustar magic sits at offset 257.
        assertTrue(new String(header, 0, 100).startsWith("crashdump.txt\0"));
        assertEquals("ustar", new String(header, 257, 5));
    }

    @Test
    void crashDumpCommandsStopOnBadInputAndRefusals() {
        // Exit code 147 goes with a missing or wrongly named file, 149 with a wrong password that
        // gets Redfish status 401, and 153 with the Not supported device answer from LOCKED_DOWN.
        assertEquals(147, run(StandIn.PLAIN, "ADMIN", "crashdump", "download"));
        assertEquals("File name is needed (tar.gz)\n", output);
        assertEquals(147, run(StandIn.PLAIN, "ADMIN", "crashdump", "download", "dump.zip"));
        assertEquals("File name should end with tar.gz\n", output);
        assertEquals(149, run(StandIn.PLAIN, "wrong", "crashdump", "generate"));
        assertTrue(output.contains("Redfish StatusCode:401") && output.endsWith("Failed\n"), output);
        assertEquals(153, run(StandIn.LOCKED_DOWN, "ADMIN", "crashdump", "generate"));
        assertEquals("Not supported device\n", output);
    }

    @Test
    void rscStopsAtTheChecksBeforeTheCapture() {
        assertEquals(149, run(StandIn.PLAIN, "ADMIN", "rsc"));
        assertTrue(output.contains("SW product key is not activated"), output);
        assertEquals(149, run(StandIn.LOCKED_DOWN, "ADMIN", "rsc"));
        assertTrue(output.contains("System lockdown is enabled"), output);
        // OTHER_TYPE returns 0 even though the function is unavailable, so only the printed text
        // tells this case apart from success.
        assertEquals(0, run(StandIn.OTHER_TYPE, "ADMIN", "rsc"));
        assertEquals("This function is unavailable for this device.\n", output);
        assertEquals(149, run(StandIn.PLAIN, "wrong", "rsc"));
        assertTrue(output.contains("Invalid password") && output.contains("Cannot open an IPMI session"), output);
    }

    @Test
    void unknownOrIncompleteCommandPrintsTheUsage() {
        assertEquals(180, run(StandIn.PLAIN, "ADMIN", "reboot"));
        assertTrue(output.startsWith("Usage:") && output.contains("crashdump download") && output.contains("rsc"));
        assertEquals(180, run(StandIn.PLAIN, "ADMIN", "crashdump"));
        assertTrue(output.startsWith("Usage:"));
        // With only the ip and user given, the password is missing as well, and Main.run still
        // returns the usage code 180.
        assertEquals(180, Main.run(new String[] { StandIn.PLAIN, "ADMIN" }));
    }

    @Test
    void parserLeavesParametersNullAndRejectsUnknownWords() throws Exception {
        Parser parser = new Parser();
        Command command = parser.parse(parser.getArgumentRoot(), new String[] { "CRASHDUMP", "generate" });
        assertTrue(command instanceof CrashDumpGenerateCommand);
        // A command with nothing after its words has null parameters rather than an empty array,
        // and the words after rsc become its parameters in order.
        assertNull(command.getParameters());
        assertEquals("a b", String.join(" ",
                parser.parse(parser.getArgumentRoot(), new String[] { "rsc", "a", "b" }).getParameters()));
        // An unknown second word makes parse return null, while an empty word list throws
        // CommandIncompleteException.
        assertNull(parser.parse(parser.getArgumentRoot(), new String[] { "crashdump", "erase" }));
        assertThrows(CommandIncompleteException.class,
                () -> parser.parse(parser.getArgumentRoot(), new String[0]));
    }
}
