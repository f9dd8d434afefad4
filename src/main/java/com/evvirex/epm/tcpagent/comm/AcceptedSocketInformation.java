/*
 * Pairs the channel of a newly accepted connection with the BufferHolder that queues its outgoing
 * buffers and passes its received ones on. Both references are set once in the constructor and
 * only read afterwards. The constructor is protected, so instances come from this package or from
 * subclasses such as CoupledSocketInformation, which adds the receiver that writes into the
 * connection's chain.
 */
package com.evvirex.epm.tcpagent.comm;

import java.nio.channels.SocketChannel;

//******************************************************************************
//**  AcceptedSocketInformation                                               **
//******************************************************************************

/**
* Basic class to hold information about a socket being accepted.
* 
*/

public class AcceptedSocketInformation {

    //==============================================================================
    //==============================================================================
    
    private SocketChannel
	    sc;
    /**
     * Entry point of the connection's buffer chain; doAccept sets its upstack receiver before
     * handing it in here.
     */
    private BufferHolder
	    bh;

    //==============================================================================
    //==============================================================================
    
    protected AcceptedSocketInformation (SocketChannel argSc, BufferHolder argBh) {
	sc = argSc;
	bh = argBh;
    }

    //==============================================================================
    //==============================================================================
    
    public SocketChannel getSocketChannel () {
	return sc;
    }
    
    //==============================================================================
    //==============================================================================
    
    public BufferHolder getBufferHolder () {
	return bh;
    }
    
}
