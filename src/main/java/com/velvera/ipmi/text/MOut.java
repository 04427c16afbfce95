/*
 * Routes command output either to System.out or to a per-task StringBuffer. A static synchronized
 * map keys each buffered MOut by Parser, and G looks up the calling command's originating parser.
 * A task therefore registers before its command prints and removes the entry once it is done.
 */
package com.velvera.ipmi.text;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Where a command prints. A task registers a buffered MOut for its parser; a command whose parser
 * has none prints to the console.
 */
public class MOut {
    /**
     * Parser does not override equals, so each Parser instance is its own key. An entry keeps its
     * parser and buffer reachable until removeMOut is called.
     */
    private static final Map<Parser, MOut> mouts = Collections.synchronizedMap(new HashMap<Parser, MOut>());
    /**
     * One shared unbuffered instance serves every caller that has no registered MOut.
     */
    private static final MOut console = new MOut(false);

    // null for the console
    private final StringBuffer buffer;

    protected MOut(boolean buffered) {
        buffer = buffered ? new StringBuffer() : null;
    }

    /**
     * The MOut registered for the parser that the command came from, else the console.
     */
    public static MOut G(Object command) {
        // Objects that are not Commands, commands without a parser, and parsers that were never
        // registered all fall back to the console.
        MOut mout = null;
        if (command instanceof Command)
            mout = mouts.get(((Command) command).getOriginalParser());
        return mout != null ? mout : console;
    }

    public static void addMOut(Parser parser, MOut mout) {
        mouts.put(parser, mout);
    }

    public static void removeMOut(Parser parser) {
        mouts.remove(parser);
    }

    public void print(Object text) {
        if (buffer == null)
            System.out.print(text);
        else
            buffer.append(text);
    }

    public void println(Object text) {
        print(text + "\n");
    }

    /**
     * What was printed so far; empty for the console.
     */
    public String getBufferContent() {
        // Console output is not kept, so bufferToFile on the console writes an empty file.
        return buffer == null ? "" : buffer.toString();
    }

    public void bufferToFile(String filename) throws IOException {
        FileOutputStream out = new FileOutputStream(filename);
        try {
            // getBytes uses the platform default charset.
            out.write(getBufferContent().getBytes());
        } finally {
            out.close();
        }
    }
}
