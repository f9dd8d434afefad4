/*
 * Three named match kinds, with no data or behavior.
 */
package com.evvirex.mdg.jda.activities.builder;

public enum MatchType {
    exact,
    substring,
    regex
}
