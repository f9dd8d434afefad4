package com.evvirex.epm.tcpagent.comm;

//******************************************************************************
	//**  DownstackReceiver                                                       **
	//******************************************************************************
	
	/**
	* An object that sits downstack and can receive buffers fed from an
	* upstack.
	* 
	*/

public interface DownstackReceiver {
	
		//==============================================================================
		//==============================================================================
		
		void feedFromUpstack (SizedBuffer buffer);
	
	}
