package com.evvirex.epm;

public interface AccountIdentificationService {

	/**
	 * Validates the given account key
	 * 
	 * @param accountKey Account Key
	 * @return true if the account key is valid, false otherwise
	 **/
	boolean validateAccountKey(String accountKey);
	
	/**
	 * Returns the numeric account id mapped to the key; callers are expected to have validated the
	 * key first.
	 */
	int getAccountId(String accountKey);
	
	/**
	 * Checks if the accountKey is valid
	 * 
	 * @param accountKey Account Key
	 * @return true if the account key is valid, false otherwise
	 */
	boolean isValidKey(String accountKey);
}
