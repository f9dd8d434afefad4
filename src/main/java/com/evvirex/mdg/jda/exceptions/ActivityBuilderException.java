/*
 * Checked exception that carries only a message, with no cause.
 */
package com.evvirex.mdg.jda.exceptions;

public class ActivityBuilderException extends Exception {

	public ActivityBuilderException( String message ) {
		super( message );
	}
}
