/*
 * Contract for appending a single-line description to a caller's StringBuilder; the logger is an
 * implicit static constant shared by implementers.
 */
package com.evvirex.mdg.jda;

import org.slf4j.Logger;

public interface OneLineDescription {
	Logger logger = DA.logger;
	void appendOneLineDescription(StringBuilder output);
}
