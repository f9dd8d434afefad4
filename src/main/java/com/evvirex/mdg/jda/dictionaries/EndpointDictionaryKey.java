/*
 * Key whose value lives in the StateMachine's endpoint dictionary rather than in the machine
 * itself.
 */
package com.evvirex.mdg.jda.dictionaries;

import com.evvirex.mdg.jda.statemachine.StateMachine;

public class EndpointDictionaryKey extends DictionaryKey {
	public EndpointDictionaryKey( String key, int dictionaryIndex ) {
		super( key, dictionaryIndex );
	}

	@Override
	public boolean isEndpointKey() {
		return true;
	}

	@Override
	public Object get( StateMachine sm ) {
		return sm.getEndpointDictionary().get( this );
	}

	@Override
	public void set( StateMachine sm, Object value ) {
		// A non-null value that is not a String fails this cast with ClassCastException.
		sm.getEndpointDictionary().set( this, (String)value );
	}
}
