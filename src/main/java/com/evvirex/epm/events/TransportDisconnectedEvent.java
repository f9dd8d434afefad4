package com.evvirex.epm.events;

// TODO: need to add some information about the disconnection, e.g. why
public class TransportDisconnectedEvent
{
}
