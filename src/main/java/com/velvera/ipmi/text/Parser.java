/*
 * Matches command words against a fixed tree of Argument nodes built in the constructor, and
 * creates a new Command from the supplier at the first node that has one. parse walks down one
 * word per level, while getCommandLines walks the same tree recursively to list the paths for the
 * usage text. Each parse call returns a fresh Command instance.
 */
package com.velvera.ipmi.text;

import com.velvera.redfish.text.CrashDumpDownloadCommand;
import com.velvera.redfish.text.CrashDumpGenerateCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * The command tree. Words match case-insensitively; the words left after a command become its
 * parameters.
 */
public class Parser {
    private final Argument root = new Argument(null, null);

    public Parser() {
        // crashdump has no command of its own, so the word must be followed by generate or
        // download.
        Argument crashdump = root.add("crashdump", null);
        crashdump.add("generate", CrashDumpGenerateCommand::new);
        crashdump.add("download", CrashDumpDownloadCommand::new);
        root.add("rsc", RemoteScreenCaptureIKVMCommand::new);
    }

    public Argument getArgumentRoot() {
        return root;
    }

    /**
     * A new command for the words below node, or null when a word is unknown. Throws when the
     * words stop short of a command.
     */
    public Command parse(Argument node, String[] words) throws CommandIncompleteException {
        int i = 0;
        // The loop stops at the first node with a command, even if that node has children; any
        // words after it become parameters rather than deeper matches. For example, crashdump
        // generate x matches crashdump (i=1), then generate (i=2), and the parameters are [x].
        // Empty words, or words ending at a node without a command such as crashdump alone, throw.
        while (node.command == null) {
            if (i >= words.length)
                throw new CommandIncompleteException("Incomplete command: " + String.join(" ", words));
            node = node.child(words[i++]);
            if (node == null)
                return null;
        }
        Command command = node.command.get();
        // When no words are left, the parameters stay null rather than becoming an empty array.
        if (i < words.length)
            command.setParameters(Arrays.copyOfRange(words, i, words.length));
        return command;
    }

    /**
     * The command lines below node, such as "crashdump generate".
     */
    public List<String> getCommandLines(Argument node) {
        List<String> lines = new ArrayList<String>();
        // The walk is depth-first in insertion order. A node with a command is listed itself,
        // followed by every longer path below it, each prefixed with the node's word.
        for (Argument child : node.children) {
            if (child.command != null)
                lines.add(child.word);
            for (String line : getCommandLines(child))
                lines.add(child.word + " " + line);
        }
        return lines;
    }

    /**
     * One word of the tree, and the command it makes when the words end there.
     */
    public static class Argument {
        private final String word;
        private final Supplier<Command> command;
        private final List<Argument> children = new ArrayList<Argument>();

        private Argument(String word, Supplier<Command> command) {
            this.word = word;
            this.command = command;
        }

        private Argument add(String word, Supplier<Command> command) {
            Argument child = new Argument(word, command);
            children.add(child);
            return child;
        }

        private Argument child(String word) {
            // A linear, case-insensitive scan; if two children share a word, the first one added
            // wins.
            for (Argument child : children)
                if (child.word.equalsIgnoreCase(word))
                    return child;
            return null;
        }
    }
}
