/*
 * Extends the accepted-socket record with the DownstackReceiver that writes into the connection's
 * chain; SSLListener.doAccept fills it with the transport protocol it wires on top of the
 * BufferHolder. All three references are fixed at construction and read through getters, so
 * whoever handles the accepted socket can reach both the socket end and the protocol end.
 */
package com.evvirex.epm.tcpagent.comm;

import java.nio.channels.SocketChannel;

//******************************************************************************
//**  CoupledSocketInformation                                                **
//******************************************************************************

/**
 * Holds information about the accepted socket that stays with the socket for
 * its lifetime.
 * 
 */

public class CoupledSocketInformation extends AcceptedSocketInformation {

    //==============================================================================
    //==============================================================================
    
    private DownstackReceiver
    		downstackReceiver;

    //==============================================================================
    //==============================================================================
    
    public CoupledSocketInformation (SocketChannel sc, BufferHolder bh, DownstackReceiver downstackReceiver) {
    	super (sc, bh);
	this.downstackReceiver		= downstackReceiver;
    }

    //==============================================================================
    //==============================================================================
    
    public DownstackReceiver getDownstackReceiver () {
    	return downstackReceiver;
    }
    
}
