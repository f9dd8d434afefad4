/*
 * Empty marker for rule elements of transition models.
 */
package com.evvirex.mdg.jda.statemachine.model;

public interface Rule extends BaseTransitionElement {
}
