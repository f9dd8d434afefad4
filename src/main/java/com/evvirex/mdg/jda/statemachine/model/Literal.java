/*
 * Empty marker for literal elements of transition models.
 */
package com.evvirex.mdg.jda.statemachine.model;

public interface Literal extends BaseTransitionElement {
}
