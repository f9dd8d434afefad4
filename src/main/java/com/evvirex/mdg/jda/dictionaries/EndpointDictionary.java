/*
 * Holds endpoint values as strings in a fixed-size array, addressed by each key's dictionary
 * index.
 */
package com.evvirex.mdg.jda.dictionaries;

import java.util.Arrays;

public class EndpointDictionary {

	private final String[] values;

	public EndpointDictionary( int numOfValues ) {
		values = new String[numOfValues];
	}

	/**
	 * Rebuilds a dictionary for a new key layout: newKeys[i] receives the value the old dictionary
	 * held under orderedOldByNew[i], and a null entry there leaves that slot null.
	 */
	public EndpointDictionary( DictionaryKey[] orderedOldByNew, DictionaryKey[] newKeys, EndpointDictionary other ) {

		this( newKeys.length );
		for( int i = 0; i < newKeys.length; i++ ) {
			if( orderedOldByNew[i] != null )
				set( newKeys[i], other.get( orderedOldByNew[i] ) );
		}
	}

	public String get( DictionaryKey key ) {
		return values[key.getDictionaryIndex()];
	}

	public void set( DictionaryKey key, String value ) {
		values[key.getDictionaryIndex()] = value;
	}

	@Override
	public String toString() {
		return "EndpointDictionary{values=" + ( values.length > 0 ? Arrays.toString( values ) : "[]" ) + '}';
	}
}
