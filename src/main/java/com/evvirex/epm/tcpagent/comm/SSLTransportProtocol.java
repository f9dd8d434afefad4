package com.evvirex.epm.tcpagent.comm;

public class SSLTransportProtocol implements UpstackReceiver, UpstackSender,
		DownstackReceiver, DownstackSender {


	@Override
	public void setDownstackReceiver(DownstackReceiver downstackReceiver) {
	}

	@Override
	public void feedFromDownstack(SizedBuffer buffer) {
	}

	@Override
	public void setUpstackReceiver(UpstackReceiver upstackReceiver) {
	}

	@Override
	public void feedFromUpstack(SizedBuffer buffer) {
	}

	@Override
	public DownstackReceiver getDownStackReceiver() {
		return null;
	}

}
