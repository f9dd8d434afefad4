package com.evvirex.epm.ct;

/**
 * A template, activity definition or configuration element could not be read or built.
 */
public class ParserException extends Exception {

	public ParserException(String message) {
		super(message);
	}

	public ParserException(Throwable cause) {
		super(cause);
	}
}
