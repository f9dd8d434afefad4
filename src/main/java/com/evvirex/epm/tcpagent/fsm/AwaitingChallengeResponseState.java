package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.epm.comm.messages.IncomingChallengeResponseMessage;
import com.evvirex.epm.comm.messages.OutgoingEPMListMessage;
import com.evvirex.epm.comm.messages.OutgoingMessage;
import com.evvirex.epm.comm.messages.OutgoingPrecondAttributeListMessage;
import com.evvirex.epm.tcpagent.TcpAgentContext;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AwaitingChallengeResponseState extends State
{
  private static final Logger logger = Logger.getLogger(AwaitingChallengeResponseState.class);

  private byte[] challenge;
  private int length;
  public AwaitingChallengeResponseState(TcpAgentContext agentContext, byte[] challenge, int length)
  {
    super(agentContext);
    this.challenge = challenge;
    this.length = length;
  }

  public State event(Object msg) throws StateMachineException, IOException
  {
    TcpAgentContext context = agentContext.get();
    if (context == null) /* Agent been disconnected */
      return null;

    // is it a challenge response?
    if(msg instanceof IncomingChallengeResponseMessage)
    {
      IncomingChallengeResponseMessage lmsg = (IncomingChallengeResponseMessage)msg;
      // obtain the response
      byte[] response = lmsg.getResponse();
      // issue a challenge or a epm configuration?
      if( --length == 0) {
        // this is the last challenge

        // send epm config to agent
      	OutgoingMessage omsg = new OutgoingEPMListMessage(context.getLocalAgentID(), context.getEndpointManager().getConfigurator().getAgentEPMAddressList());
        context.getEndpointManager().getOutgoingMessageQueue().add(omsg);

        // send pre-configured list of preconditions
        omsg = new OutgoingPrecondAttributeListMessage(context.getLocalAgentID(), context.getEndpointManager().getConfigurator().getWindowsAgentHandshakeAttributesMetadata());
        context.getEndpointManager().getOutgoingMessageQueue().add(omsg);
        
        // expect a preconditions + attributes list to be returned
        return new AwaitingPrecondAttributeValueListState(context);
      }

      // issue another challenge
      return new AwaitingChallengeState(context,length);
    }

    throw new IllegalMessageException(this, msg);
  }
}
