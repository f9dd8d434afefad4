/*
 * Holds the connection state of one TCP agent: socket channel, selection key, wire protocol,
 * upstream receiver, context, local and global IDs and a dead flag. Most fields are fixed at
 * construction. The wire protocol and global ID can change, and each change goes through
 * TcpAgentManager: under the manager's write lock the entry is removed, the field is changed, and
 * the entry is added back. The local ID goes back to LocalIDPool only when the object is
 * finalized.
 */
package com.evvirex.epm.core;

import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;
import com.evvirex.epm.tcpagent.comm.UpstackReceiver;
import com.evvirex.epm.tcpagent.comm.WireProtocol;
import com.evvirex.epm.util.LocalIDPool;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * AgentEntry holds the state of a connected agent.
 *
 */
public class AgentEntry {
    private static final Logger logger = Logger.getLogger(AgentEntry.class);

    private SocketChannel socketChannel;
    private SelectionKey selectionKey;
    private boolean isTightlyCoupled;
    private int localAgentID;
    private int globalAgentID;
    private WireProtocol wireProtocol;
    private UpstackReceiver upstackReceiver;
    private TcpAgentContext agentContext;
    private String connectionMode;
    
    /**
     * Boxed Boolean that starts false; die() sets it to true and nothing here sets it back to
     * false.
     */
    private Boolean dead;

    public AgentEntry(int epid, boolean isTightlyCoupled,
    		SocketChannel socketChannel, SelectionKey selectionKey,
    		WireProtocol wireProtocol, UpstackReceiver upstackReceiver,
    		TcpAgentContext agentContext, String connectionMode) {
        this.localAgentID = epid;
        this.isTightlyCoupled = isTightlyCoupled;
        this.socketChannel = socketChannel;
        this.selectionKey = selectionKey;
        this.wireProtocol = wireProtocol;
        this.upstackReceiver = upstackReceiver;
        this.agentContext = agentContext;
        this.connectionMode = connectionMode;
        // global ID not yet assigned
        this.globalAgentID = Integer.MIN_VALUE;
        this.dead = false;
    }

    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    public SelectionKey getSelectionKey() {
        return selectionKey;
    }

    public WireProtocol getWireProtocol() {
        return wireProtocol;
    }

    public TcpAgentContext getAgentContext() {
        return agentContext;
    }

    public int getLocalAgentID() {
        return localAgentID;
    }

    /**
     * Synchronized on this entry as well as the manager's write lock. The unlock sits in finally,
     * so it runs even when remove or add throws.
     */
    public synchronized void setWireProtocol(WireProtocol wireProtocol) {
    	try {
            if(logger.isTraceEnabled()) {
                logger.trace("about to acquire write lock setWireProtocol");
            }
    		TcpAgentManager.getInstance().lockWriteLock();
            if(logger.isDebugEnabled()) {
                logger.debug("acquired write lock setWireProtocol");
            }
    		TcpAgentManager.getInstance().remove(this);
    		this.wireProtocol = wireProtocol;
    		TcpAgentManager.getInstance().add(this);
    	} finally {
            if(logger.isTraceEnabled()) {
                logger.trace("about to acquire write lock setWireProtocol");
            }
    	    TcpAgentManager.getInstance().unLockWriteLock();
    	}
    }

    public int getGlobalAgentID() {
        return globalAgentID;
    }

    /**
     * Uses the same remove, change, re-add sequence as setWireProtocol, but only the manager's
     * write lock serializes it, not the entry's monitor.
     */
    public void setGlobalAgentID(int globalAgentID) {
    	try {
            if(logger.isTraceEnabled()) {
                logger.trace("about to acquire write lock setGlobalAgentID");
            }
    		TcpAgentManager.getInstance().lockWriteLock();
            if(logger.isDebugEnabled()) {
                logger.debug("acquired write lock setGlobalAgentID");
            }

    		TcpAgentManager.getInstance().remove(this);
    		this.globalAgentID = globalAgentID;
    		TcpAgentManager.getInstance().add(this);

    	} finally {
            if(logger.isTraceEnabled()) {
                logger.trace("about to unlock write lock setGlobalAgentID");
            }
    		TcpAgentManager.getInstance().unLockWriteLock();
    	}
    }


    /**
     * Runs only when the garbage collector finalizes the entry, so the local ID returns to the
     * pool some time after the connection ends, and the timing is not fixed.
     */
    @Override
    protected void finalize() {
        LocalIDPool.getInstance().put(localAgentID);
    }

	public boolean isTightlyCoupled() {
		return isTightlyCoupled;
	}

	public UpstackReceiver getUpstackReceiver() {
		return upstackReceiver;
	}
	
	public String getConnectionMode() {
		return connectionMode;
	}
	
	/**
	 * Returns the boxed flag, so callers that unbox it get false until die() is called.
	 */
	public Boolean isDead() {
		return dead;
	}
	
	public void die() {
		this.dead = true;
	}
}
