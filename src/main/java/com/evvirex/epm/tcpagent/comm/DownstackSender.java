/*
 * Contract for a protocol layer that passes outgoing buffers to the layer below;
 * setDownstackReceiver must be called before anything is sent down.
 */
package com.evvirex.epm.tcpagent.comm;

//******************************************************************************
//**  DownstackSender                                                         **
//******************************************************************************

/**
 * An object that can send information downstack.
 * 
 */

public abstract interface DownstackSender {

	//==============================================================================
	//==============================================================================
	
	public void setDownstackReceiver (DownstackReceiver downstackReceiver);
	
	/**
	 * Returns the receiver last set.
	 */
	public DownstackReceiver getDownStackReceiver ();
	
}
