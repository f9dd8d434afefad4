/*
 * Unchecked exception for an epId that has no HTTP agent in this EPM. It keeps the id, so epId 42
 * gives "failed to find http agent by epId[42]". AgentRequestGateway catches it and answers
 * UnknownEpID using getEpId().
 */
package com.evvirex.epm.httpagent;

import com.evvirex.resources.exceptions.EvvirexRuntimeException;

public class HttpAgentByEPIdNotFoundException extends EvvirexRuntimeException
{
    private int epId;

    public HttpAgentByEPIdNotFoundException(int epId)
    {
        super("failed to find http agent by epId[" + epId + "]");
        this.epId = epId;
    }

    public int getEpId()
    {
        return epId;
    }
}
