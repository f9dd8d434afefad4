/*
 * Checked exception with a message, optionally wrapping the underlying cause that triggered it.
 */
package com.evvirex.mdg.jda.exceptions;

public class DaConfigurationException extends Exception {
	public DaConfigurationException( String message ) {
		super( message );
	}

	public DaConfigurationException( String message, Throwable cause ) {
		super( message, cause );
	}
}
