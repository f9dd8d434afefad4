/*
 * Names a dictionary slot by a string key and a fixed integer index; subclasses choose which store
 * behind a StateMachine their get and set calls reach.
 */
package com.evvirex.mdg.jda.dictionaries;

import com.evvirex.mdg.jda.statemachine.StateMachine;

public abstract class DictionaryKey implements Comparable<DictionaryKey> {
	private final String key;
	private final int dictionaryIndex;

	protected DictionaryKey( String key, int dictionaryIndex ) {
		this.key = key;
		this.dictionaryIndex = dictionaryIndex;
	}

	public abstract boolean isEndpointKey();

	public final String getKey() {
		return key;
	}

	public final int getDictionaryIndex() {
		return dictionaryIndex;
	}

	@Override
	public final int compareTo( DictionaryKey other ) {
		// Orders by key text alone, so two keys with the same string compare as zero even when
		// their indexes differ.
		return key.compareTo( other.getKey() );
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName() + '{' + dictionaryIndex + ", " + key + '}';
	}

	public abstract Object get( StateMachine sm );

	public abstract void set( StateMachine sm, Object value );
}
