/*
 * Appends each debug call to an in-memory buffer as a new line, indented by tabs according to how
 * much deeper the call stack is than when the tracer was built. The shorter overloads pad with
 * empty strings and hand off to the nine-argument form. Values are written through
 * OneLineDescription when they implement it, and arrays are printed item by item in brackets. Null
 * becomes a marker, and other objects are written with toString, their newlines re-indented.
 * Depths past the indent table are clamped and logged as errors, once for each new greatest depth.
 */
package com.evvirex.mdg.jda.pathtracing;

import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.OneLineDescription;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.slf4j.Logger;

public final class LoggingDaPathTracer implements DaPathTracer
{
	private static final Logger logger = DA.logger;

	/**
	 * Static, so an error is logged only when a depth exceeds the deepest ever seen by any
	 * instance of this class.
	 */
	private static int deepestStackTraceSoFar = 0;
	private final StringBuilder lines = new StringBuilder();
	private final int defaultStackTraceLength;

	public LoggingDaPathTracer()
	{
		// Baseline frame count; a direct nine-argument call made at the same depth as the
		// constructor call gets indentation zero.
		defaultStackTraceLength = Thread.currentThread().getStackTrace().length;
	}

	@Override
	public void debug(Object arg1)
	{
		// Each overload hop adds one stack frame, so calls through the shorter forms indent one
		// level deeper than a direct nine-argument call from the same place.
		debug(arg1, "", "", "", "", "", "", "", "");
	}

	@Override
	public void debug(Object arg1, Object arg2)
	{
		debug(arg1, arg2, "", "", "", "", "", "", "");
	}

	@Override
	public void debug(Object arg1, Object arg2, Object arg3)
	{
		debug(arg1, arg2, arg3, "", "", "", "", "", "");
	}

	@Override
	public void debug(Object arg1, Object arg2, Object arg3, Object arg4)
	{
		debug(arg1, arg2, arg3, arg4, "", "", "", "", "");
	}

	@Override
	public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
	{
		debug(arg1, arg2, arg3, arg4, arg5, "", "", "", "");
	}

	@Override
	public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6)
	{
		debug(arg1, arg2, arg3, arg4, arg5, arg6, "", "", "");
	}

	@Override
	public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7)
	{
		debug(arg1, arg2, arg3, arg4, arg5, arg6, arg7, "", "");
	}

	@Override
	public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8)
	{
		debug(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, "");
	}

	@Override
	public void debug(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9)
	{
		int stackTraceDepth = Thread.currentThread().getStackTrace().length - defaultStackTraceLength;
		Object[] elements = new Object[]{ arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9};
		// A call from a shallower frame than construction is treated as depth zero.
		if (stackTraceDepth < 0) {
			stackTraceDepth = 0;
		} else if (stackTraceDepth >= depthIndentations.length) {
			if (stackTraceDepth > deepestStackTraceSoFar) {
				logger.error("Depth " + stackTraceDepth + " too deep: " + Arrays.toString(elements));
				deepestStackTraceSoFar = stackTraceDepth;
			}
			// clamp to the deepest available indentation
			stackTraceDepth = depthIndentations.length - 1;
		}

		// Every indent begins with a newline, so each entry starts its own line and the buffer
		// begins with a newline rather than ending with one.
		String indent = depthIndentations[stackTraceDepth];
		lines.append(indent);

		for (Object element : elements) {
			if (element == null) {
				lines.append("[[[NULL]]]");
			} else if (element instanceof OneLineDescription) {
				((OneLineDescription)element).appendOneLineDescription(lines);
			} else if (element.getClass().isArray()) {
				// Primitive arrays such as int[] are boxed through reflection; nested arrays
				// inside arr are printed with toString, not expanded.
				Object[] arr = element instanceof Object[] ? (Object[]) element : toObjectArray(element);
				lines.append('[');
				for (int i = 0; i < arr.length; ++i) {
					if (i > 0) {
						lines.append(',');
					}
					if (arr[i] == null) {
						lines.append("[[[NULL]]]");
					} else if (arr[i] instanceof OneLineDescription) {
						((OneLineDescription) arr[i]).appendOneLineDescription(lines);
					} else {
						// Swapping newlines for the indent keeps multi-line text aligned, e.g.
						// "a\nb" at depth 2 becomes "a", a newline, two tabs, "b".
						lines.append(arr[i].toString().replace("\n", indent));
					}
				}
				lines.append(']');
			} else {
				lines.append(element.toString().replace("\n", indent));
			}
		}
	}

	@Override
	public int getLogLength()
	{
		return lines.length();
	}

	@Override
	public String getLogSubstring(int startIndex)
	{
		// startIndex is normally a value returned earlier by getLogLength; StringBuilder.substring
		// throws if it is past the current length.
		return lines.substring(startIndex);
	}

	@Override
	public String toString()
	{
		return lines.toString();
	}

	private static Object[] toObjectArray(Object array)
	{
		Object[] result = new Object[Array.getLength(array)];
		for (int i = 0; i < result.length; i++) {
			result[i] = Array.get(array, i);
		}
		return result;
	}

	private final static String[] depthIndentations = createIndents(); 
	/**
	 * Entry i is a newline followed by i tabs, covering depths 0 to 99; entry 0 is just "\n".
	 */
	private static String[] createIndents()
	{
		StringBuilder indent = new StringBuilder().append('\n');
		String[] indents = new String[100];
		for (int i=0;i<indents.length;i++) {
			indents[i] = indent.toString();
			indent.append('\t');
		}
		return indents;
	}
}
