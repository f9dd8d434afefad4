package com.evvirex.epm.ct;

public class ConfigurationTranslationException extends Exception {

	public ConfigurationTranslationException(Throwable cause) {
		super(cause);
	}
}
