/*
 * A handshake state that waits for the agent's challenge, queues a response and a challenge of its
 * own, then passes the remaining round count to the state that waits for the agent's reply. Any
 * other message raises IllegalMessageException. When the context reference is empty, the state
 * returns null without sending anything.
 */
package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.epm.comm.messages.IncomingChallengeMessage;
import com.evvirex.epm.comm.messages.OutgoingChallengeMessage;
import com.evvirex.epm.comm.messages.OutgoingChallengeResponseMessage;
import com.evvirex.epm.comm.messages.OutgoingMessage;
import com.evvirex.epm.tcpagent.TcpAgentContext;

import java.io.IOException;

public class AwaitingChallengeState extends State
{
    /**
     * Rounds left in the sequence. The response state decrements it and comes back here while it
     * is above zero. With 2: challenge and reply leave 1 and return here; the next reply leaves 0,
     * and the configuration lists are sent.
     */
    private int length;

    public AwaitingChallengeState(TcpAgentContext agentContext, int length)
    {
        super(agentContext);
        this.length = length;
    }
        
    public State event(Object msg) throws StateMachineException, IOException
    {
        TcpAgentContext context = agentContext.get();
        if (context == null) /* Agent been disconnected */
            return null;
            
        // is it a challenge?
        if(msg instanceof IncomingChallengeMessage)
        {
            IncomingChallengeMessage cmsg = (IncomingChallengeMessage)msg;
            // obtain the challenge issued by the agent
            byte challenge[] = cmsg.getChallenge();
            // setup the response
            byte[] response = new byte[2];
            response[0] = 'o';
            response[1] = 'k';

            // send challenge response 
            OutgoingMessage omsg = new OutgoingChallengeResponseMessage(context.getLocalAgentID(), response);
            // Both messages go on the endpoint manager's outgoing queue in this order, the
            // response before the new challenge.
            context.getEndpointManager().getOutgoingMessageQueue().add(omsg);

            // send the challenge
            omsg = new OutgoingChallengeMessage(context.getLocalAgentID(), response);
            context.getEndpointManager().getOutgoingMessageQueue().add(omsg);

            // wait for response
            return new AwaitingChallengeResponseState(context, response, this.length);
        }
            
        throw new IllegalMessageException(this, msg);
    }
}
