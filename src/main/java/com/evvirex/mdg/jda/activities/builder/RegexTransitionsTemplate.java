/*
 * Immutable holder that pairs a name prefix and a from-state name pattern with one target state
 * name and a Literal. toString renders them compactly: for example, prefix p, pattern a.* and
 * target b give RegexTransitionsTemplate{name=p,a.*->b:: followed by the literal.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.mdg.jda.statemachine.model.Literal;

public class RegexTransitionsTemplate {
    public final String namePrefix;
    public final String fromStateNameRegex;
    public final String toStateName;
    public final Literal literal;

    public RegexTransitionsTemplate(String namePrefix, String fromStateNameRegex, String toStateName, Literal literal) {
        this.namePrefix = namePrefix;
        this.fromStateNameRegex = fromStateNameRegex;
        this.toStateName = toStateName;
        this.literal = literal;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "name=" + namePrefix +
                "," + fromStateNameRegex + "->" + toStateName +
                "::" + literal +
                '}';
    }
}
