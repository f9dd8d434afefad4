/*
 * Empty marker for entity elements of transition models.
 */
package com.evvirex.mdg.jda.statemachine.model;

public interface Entity extends BaseTransitionElement {
}
