/*
 * Key whose value is read and written through the StateMachine's own get and set, with the key
 * passing itself as the lookup key.
 */
package com.evvirex.mdg.jda.dictionaries;

import com.evvirex.mdg.jda.statemachine.StateMachine;

public class StateMachineDictionaryKey extends DictionaryKey {
	public StateMachineDictionaryKey( String key, int dictionaryIndex ) {
		super( key, dictionaryIndex );
	}

	@Override
	public boolean isEndpointKey() {
		return false;
	}

	@Override
	public Object get( StateMachine sm ) {
		return sm.get( this );
	}

	@Override
	public void set( StateMachine sm, Object value ) {
		sm.set( this, value );
	}
}
