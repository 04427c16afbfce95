/*
 * Base of the typed commands that subclasses implement through execute. The originating parser is
 * what MOut.G uses to route a command's output to its task's buffer, so it must be set before
 * execute prints anything.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIInterfaceConfig;

/**
 * A typed command. The parser sets its parameters, the words after the command (null when none
 * are left); the task sets the config and the parser it came from, runs execute and reads the
 * status code.
 */
public abstract class Command {
    protected String[] parameters;
    /**
     * Stays 0 unless a subclass sets it; SuperBladeCommand sets 149 when it refuses or cannot run.
     */
    protected int statusCode;
    protected IPMIInterfaceConfig config;
    protected Parser originalParser;
    public boolean isSupportBackgroundModeForTaskRunCommand = true;

    public abstract void execute() throws Exception;

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    public void setConfig(IPMIInterfaceConfig config) {
        this.config = config;
    }

    public Parser getOriginalParser() {
        return originalParser;
    }

    public void setOriginalParser(Parser originalParser) {
        this.originalParser = originalParser;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
