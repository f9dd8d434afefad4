/*
 * Factory contract for rules that compare a keyed value with a string by exact, substring or regex
 * match, each with a case-insensitive form. It also builds a rule comparing an event key with a
 * dictionary entry, and wraps a rule into an entity and an entity into a literal.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;
import com.evvirex.mdg.jda.statemachine.model.DictionaryRelatedRule;
import com.evvirex.mdg.jda.statemachine.model.Entity;
import com.evvirex.mdg.jda.statemachine.model.Literal;
import com.evvirex.mdg.jda.statemachine.model.Rule;

/**
 * Define the contribution of Mobile SDK to activity building.
 */
public interface MobileSdk {
    Literal literal(Entity sdk);

    Entity sdk(Rule innerRule);

    DictionaryRelatedRule exact(String key, String value);

    DictionaryRelatedRule exactCaseInsensitive(String key, String value);

    DictionaryRelatedRule substring(String key, String value);

    DictionaryRelatedRule substringCaseInsensitive(String key, String value);

    /**
     * The two regex forms may reject their pattern with ActivityBuilderException.
     */
    DictionaryRelatedRule regex(String key, String value) throws ActivityBuilderException;

    DictionaryRelatedRule regexCaseInsensitive(String key, String value) throws ActivityBuilderException;

    Rule dictionaryMatch(String eventKey, String dictionaryEntryName);
}
