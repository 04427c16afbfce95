/*
 * Carries the BMC completion code along with the message, so callers like the session handshake
 * can tell which answer failed.
 */
package com.velvera.ipmi;

/**
 * An IPMI request failed: no answer, or a non-zero completion code.
 */
public class IPMIException extends Exception {
	private final int completionCode;

	public IPMIException(String message) {
		// A message-only exception therefore reports completion code 0.
		this(message, 0);
	}

	public IPMIException(String message, int completionCode) {
		super(message);
		this.completionCode = completionCode;
	}

	/**
	 * The completion code the BMC answered, or 0 when it did not answer.
	 */
	public int getCompletionCode() {
		return completionCode;
	}
}
