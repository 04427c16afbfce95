/*
 * Base of commands that need an IPMI session. execute opens a session from the config, builds the
 * OEM command helper on it, runs the subclass's runCommand and always closes the session. The
 * lockdown and product-key checks use that helper, so they work only from within runCommand. Each
 * check prints its reason to the command's MOut and sets status 149 when it returns true.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIInterface;
import com.velvera.ipmi.IPMIOEMCommand;
import com.velvera.ipmi.IPMIVersion;

import java.io.File;

/**
 * A command that runs within an IPMI session on the BMC of its config.
 */
public abstract class SuperBladeCommand extends Command {
    protected IPMIOEMCommand ipmiCMMOEMCommand;

    public abstract void runCommand() throws Exception;

    /**
     * Opens the session, runs the command and closes the session. Without a session the command
     * does not run and the status is 149.
     */
    @Override
    public void execute() throws Exception {
        // config must be set before execute is called.
        IPMIInterface ipmiInterface = IPMIVersion.getSessionController(config).startup(config);
        if (ipmiInterface == null) {
            MOut.G(this).println("Cannot open an IPMI session on " + config.getIp());
            statusCode = 149;
            return;
        }
        ipmiCMMOEMCommand = new IPMIOEMCommand(ipmiInterface);
        try {
            // The session is closed even when runCommand throws, and the exception still
            // propagates.
            runCommand();
        } finally {
            ipmiInterface.close();
        }
    }

    /**
     * True, with a message and status 149, when the BMC is in system lockdown or cannot tell.
     */
    public boolean checkIfSystemLockdown() {
        // A read error counts as locked down, so the function is refused rather than run on an
        // unknown state.
        try {
            if (!ipmiCMMOEMCommand.isSystemLockdown())
                return false;
            MOut.G(this).println("System lockdown is enabled. This function is not allowed.");
        } catch (IPMIException e) {
            MOut.G(this).println("Cannot read the system lockdown state: " + e.getMessage());
        }
        statusCode = 149;
        return true;
    }

    /**
     * True, with a message and status 149, unless the BMC reports an activated SW product key.
     */
    public boolean checkIfSWProductKeyNotActivated() {
        // A read error is treated the same as a key that is not activated.
        try {
            if (ipmiCMMOEMCommand.isProductKeyActivated())
                return false;
            MOut.G(this).println("The SW product key is not activated. Activate it to use this function.");
        } catch (IPMIException e) {
            MOut.G(this).println("Cannot read the SW product key state: " + e.getMessage());
        }
        statusCode = 149;
        return true;
    }

    /**
     * The folder of the jar, or of the class folder, that the class was loaded from.
     */
    public String getJarPath(Class<?> aClass) {
        try {
            File location = new File(aClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A jar location gives its parent folder, so a.jar inside lib gives lib, while a class
            // folder is returned as is. Any failure, including a missing code source, yields the
            // current folder, written as a dot.
            return location.isFile() ? location.getParent() : location.getPath();
        } catch (Exception e) {
            return ".";
        }
    }
}
