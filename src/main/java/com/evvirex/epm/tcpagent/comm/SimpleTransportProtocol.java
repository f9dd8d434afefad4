/*
 * A pass-through layer: buffers from below go unchanged to the upstack receiver and buffers from
 * above to the downstack receiver. Both start null, so each setter must be called before data
 * flows that way; CompressionProtocol builds on it.
 */
package com.evvirex.epm.tcpagent.comm;

public class SimpleTransportProtocol implements UpstackReceiver, 
	UpstackSender, DownstackReceiver, DownstackSender {
	
	protected UpstackReceiver upstack;
	protected DownstackReceiver downstack;
	
	public SimpleTransportProtocol () {
		upstack = null;
		downstack = null;
	}
	
	@Override
	public void setDownstackReceiver(DownstackReceiver downstackReceiver) {
		this.downstack = downstackReceiver;
	}

	@Override
	public void feedFromDownstack(SizedBuffer buffer) {
		upstack.feedFromDownstack(buffer);
	}

	@Override
	public void setUpstackReceiver(UpstackReceiver upstackReceiver) {
		this.upstack = upstackReceiver;
	}

	@Override
	public void feedFromUpstack(SizedBuffer buffer) {
		downstack.feedFromUpstack(buffer);
	}

	@Override
	public DownstackReceiver getDownStackReceiver() {
		return downstack;
	}


}
