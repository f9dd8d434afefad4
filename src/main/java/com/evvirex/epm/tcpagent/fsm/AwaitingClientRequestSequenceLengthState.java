package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.epm.comm.messages.IncomingChallengeSequenceLengthMessage;
import com.evvirex.epm.comm.messages.OutgoingChallengeSequenceLengthMessage;
import com.evvirex.epm.comm.messages.OutgoingEPMListMessage;
import com.evvirex.epm.comm.messages.OutgoingMessage;
import com.evvirex.epm.comm.messages.OutgoingPrecondAttributeListMessage;
import com.evvirex.epm.tcpagent.TcpAgentContext;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AwaitingClientRequestSequenceLengthState extends State
{
  private static final Logger logger = Logger.getLogger(AwaitingClientRequestSequenceLengthState.class);

  public AwaitingClientRequestSequenceLengthState(TcpAgentContext agentContext)
  {
    super(agentContext);
  }

  public State event(Object msg) throws StateMachineException, IOException
  {
    TcpAgentContext context = agentContext.get();
    if (context == null) /* Agent been disconnected */
      return null;

    // is it a challenge/response length request?
    if(msg instanceof IncomingChallengeSequenceLengthMessage)
    {
      IncomingChallengeSequenceLengthMessage lmsg = (IncomingChallengeSequenceLengthMessage)msg;
      int len = lmsg.getLength();
      if (logger.isDebugEnabled())
        logger.debug("Received request for challenge/response sequence length of " + len);

      // send message with the requested length
      OutgoingMessage omsg = new OutgoingChallengeSequenceLengthMessage(context.getLocalAgentID(), len);
      context.getEndpointManager().getOutgoingMessageQueue().add(omsg);

      // issue a challenge or a epm configuration?
      if( len > 0) {
        return new AwaitingChallengeState(context, len);
      }

      // use the length of 0 to send the epm configuration
    	omsg = new OutgoingEPMListMessage(context.getLocalAgentID(), context.getEndpointManager().getConfigurator().getAgentEPMAddressList());
      context.getEndpointManager().getOutgoingMessageQueue().add(omsg);

      // send pre-configured list of preconditions
      omsg = new OutgoingPrecondAttributeListMessage(context.getLocalAgentID(), context.getEndpointManager().getConfigurator().getWindowsAgentHandshakeAttributesMetadata());
      context.getEndpointManager().getOutgoingMessageQueue().add(omsg);
      
      // expect a preconditions + attributes list to be returned from the client
      return new AwaitingPrecondAttributeValueListState(context);
    }

    throw new IllegalMessageException(this, msg);
  }
}
