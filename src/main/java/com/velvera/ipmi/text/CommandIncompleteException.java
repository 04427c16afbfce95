/*
 * Checked exception thrown by Parser.parse when the words run out at a node that has no command.
 */
package com.velvera.ipmi.text;

/**
 * The command words stop before they name a command.
 */
public class CommandIncompleteException extends Exception {
    public CommandIncompleteException(String message) {
        super(message);
    }
}
