/*
 * Empty marker type shared by transition rules, entities and literals.
 */
package com.evvirex.mdg.jda.statemachine.model;

public interface BaseTransitionElement {
}
