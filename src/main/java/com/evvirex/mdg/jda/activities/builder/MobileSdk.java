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
    /**
     * regex alone declares ActivityBuilderException, so callers building regex rules must handle
     * it there.
     */
    Literal literal(Entity sdk);

    Entity sdk(Rule innerRule);

    DictionaryRelatedRule exact(String values, String caseGroup);

    DictionaryRelatedRule exactCaseInsensitive(String values, String caseGroup);

    DictionaryRelatedRule substring(String values, String caseGroup);

    DictionaryRelatedRule substringCaseInsensitive(String values, String caseGroup);

    DictionaryRelatedRule regex(String values, String caseGroup) throws ActivityBuilderException;

    DictionaryRelatedRule regexCaseInsensitive(String values, String caseGroup) throws ActivityBuilderException;

    Rule dictionaryMatch(String dictionaryKey, String match);
}
