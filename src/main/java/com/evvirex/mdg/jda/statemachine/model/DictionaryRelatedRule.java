/*
 * A rule tied to a named dictionary key: defining it, redefining it, referencing it, or either of
 * the last two.
 */
package com.evvirex.mdg.jda.statemachine.model;

public interface DictionaryRelatedRule extends Rule {
    Rule define(String dictionaryKeyName);

    Rule define(String dictionaryKeyName, String idFormat);

    Rule redefine(String dictionaryKeyName);

    Rule reference(String dictionaryKeyName);

    Rule referenceOrDefine(String dictionaryKeyName);
}
