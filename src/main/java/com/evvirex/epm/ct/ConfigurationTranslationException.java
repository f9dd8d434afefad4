package com.evvirex.epm.ct;

public class ConfigurationTranslationException extends Exception {

	public ConfigurationTranslationException(String message) {
		super(message);
	}

	public ConfigurationTranslationException(Throwable cause) {
		super(cause);
	}
}
