/*
 * A contextual attribute whose looked-up value is matched against a regex and rewritten through a
 * format before it is sent. The formatter is built once in the constructor from the regex and
 * format. Each transform reuses it with the EMPTY path tracer.
 */
package com.evvirex.mdg.jda.attributes;

import com.evvirex.common.messages.data.TupleMessageContextualAttributeData;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.pathtracing.DaPathTracer;
import com.evvirex.mdg.jda.regex.RegexGroupsFormatter;
import com.evvirex.mdg.jda.statemachine.StateMachine;

public class RegexConvertContextualAttribute extends ContextualAttribute {
    private final RegexGroupsFormatter formatter;
    private final String regex;
    private final String format;

    public RegexConvertContextualAttribute(AttributeTypes.Contextual type, DictionaryKey key, String regex, String format) {
        super(type, key);

        // Building the formatter once means every transform reuses the same regex and format. The
        // label names this key, and the shared logger is handed to the formatter.
        formatter = new RegexGroupsFormatter("contextual attribute " + key, logger, regex, format);
        this.regex = regex;
        this.format = format;
    }

    @Override
    public TupleMessageContextualAttributeData transform(StateMachine sm) {
        final Object value = key.get(sm);
        logger.trace("{} transforming [{}]", this, value);

        final String formatted = formatter.matchAndFormat(DaPathTracer.EMPTY, value);
        // A null from the formatter drops the attribute, just as a null lookup does in the base
        // class.
        if (formatted == null) {
            return null;
        }

        return new TupleMessageContextualAttributeData(type.getID(), formatted);
    }

    @Override
    protected String toStringEx() {
        // This text goes inside the braces of the base toString, after the key.
        return ", pattern='" + regex + "', convertTo='" + format + '\'';
    }
}
