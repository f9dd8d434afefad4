/*
 * Holds a path tracer and an OnTimer together in final public fields.
 */
package com.evvirex.mdg.jda;

import com.evvirex.mdg.jda.pathtracing.DaPathTracer;

public class DaContext
{
	public final DaPathTracer tracer;
	public final OnTimer onTimer;

	public DaContext(DaPathTracer tracer, OnTimer onTimer)
	{
		this.tracer = tracer;
		this.onTimer = onTimer;
	}

}
