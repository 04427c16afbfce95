/*
 * Base for Redfish commands: execute calls the overridable preValidate check and runs the
 * subclass's runCommand only when it passes; a failed check sets the inherited statusCode to 147
 * and returns without running.
 */
package com.velvera.redfish;

import com.velvera.ipmi.text.Command;

public abstract class RedfishCommand extends Command {
	/**
	 * Default accepts every input; subclasses override it to reject bad arguments.
	 */
	public boolean preValidate(){
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	// Run command
	//----------------------------------------------------------------------------------------------
	public abstract void runCommand()  throws Exception;
	
	//----------------------------------------------------------------------------------------------
	// Run command
	//----------------------------------------------------------------------------------------------
	@Override
	public void execute() throws Exception {
		if(!preValidate()){
			statusCode=147;
			return;
		}
		runCommand();
		return;
	}
}
