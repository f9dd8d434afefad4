package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.regex.RegexGroupsFormatter;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The whole event value must match. With an idFormat, the value captured for the dictionary is
 * the format filled with the regex groups, e.g. "order-(\d+)" with "{1}" captures "17" from
 * "order-17".
 */
public class RegexValueRule extends AbstractDictionaryRelatedRule {
    private final Pattern pattern;
    private RegexGroupsFormatter idFormatter;

    public RegexValueRule(String key, boolean caseSensitive, String value) {
        super(key, caseSensitive, value);
        pattern = Pattern.compile(value, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

    @Override
    public AbstractDictionaryRelatedRule define(DictionaryKey dictionaryKey, String idFormat) {
        if (StringUtils.isNotEmpty(idFormat)) {
            idFormatter = new RegexGroupsFormatter(toString(), DA.logger, (caseSensitive ? "" : "(?i)") + value, idFormat);
        }
        return super.define(dictionaryKey, idFormat);
    }

    @Override
    protected boolean matchValue(String eventValue) {
        return pattern.matcher(eventValue).matches();
    }

    @Override
    protected String capture(DaContext ctx, String eventValue) {
        return idFormatter == null ? eventValue : idFormatter.matchAndFormat(ctx.tracer, eventValue);
    }
}
