/*
 * Describes a tracer that takes up to nine values per debug call and exposes the text it has
 * gathered as a length and a suffix from an index. Callers can record getLogLength before a step
 * and later read getLogSubstring from that offset to get only that step's output. EMPTY is a
 * shared tracer that discards every call, reports length zero and returns an empty string for any
 * index.
 */
package com.evvirex.mdg.jda.pathtracing;

public interface DaPathTracer
{
	/**
	 * Because length is always zero and startIndex is ignored, the length-then-substring pattern
	 * still works unchanged when this tracer is passed in.
	 */
	public static final DaPathTracer EMPTY = new DaPathTracer()
	{
		@Override
		public void debug(Object arg1){}
		@Override
		public void debug(Object arg1, Object arg2){}
		@Override
		public void debug(Object arg1, Object arg2, Object arg3){}
		@Override
		public void debug(Object arg1, Object arg2, Object arg3, Object arg4){}
		@Override
		public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5){}
		@Override
		public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6){}
		@Override
		public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7){}
		@Override
		public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8){}
		@Override
		public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9){}
		@Override
		public int getLogLength(){return 0;}
		@Override
		public String getLogSubstring(int startIndex){return "";}
		@Override
		public String toString() {return "EmptyDaPathTracer";}
	};

	void debug(Object arg1);
	void debug(Object arg1, Object arg2);
	void debug(Object arg1, Object arg2, Object arg3);
	void debug(Object arg1, Object arg2, Object arg3, Object arg4);
	void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5);
	void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6);
	void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7);
	void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8);
	void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9);

	int getLogLength();
	String getLogSubstring(int startIndex);
}
