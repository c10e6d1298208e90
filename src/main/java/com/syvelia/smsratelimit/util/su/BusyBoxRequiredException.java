/*
 * Checked exception thrown when a root shell command exits with code 127.
 */
package com.syvelia.smsratelimit.util.su;

public class BusyBoxRequiredException extends Exception {

	/**
	 * The message names the command that failed, such as "cp" or "chmod".
	 */
	public BusyBoxRequiredException(String detailMessage) {
		super(detailMessage);
	}

}
