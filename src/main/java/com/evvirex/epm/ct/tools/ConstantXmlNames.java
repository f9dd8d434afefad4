/*
 * Holds the fixed string names used when reading or building configuration XML: attribute names,
 * element names, names of two cartridges, key property types, identifier types and two event
 * kinds. Some values carry a prefix such as "act:" or "ui:" and must be matched exactly, prefix
 * included, with nothing trimmed or case-folded.
 */
package com.evvirex.epm.ct.tools;

public class ConstantXmlNames {

    //Attribute Names
    public static final String NAME_ATTRIBUTE_NAME = "name";
    public static final String VALUE_ATTRIBUTE_NAME = "value";
    public static final String ID_ATTRIBUTE_NAME = "id";
    /**
     * The prefixed forms sit beside the unprefixed "id" and "kind" names, so code must pick the
     * one the element actually uses.
     */
    public static final String ACT_ID_ATTRIBUTE_NAME = "act:id";
    public static final String ACT_ID_TYPE_ATTRIBUTE_NAME = "act:idtype";
    public static final String TYPE_ATTRIBUTE_NAME = "type";
    public static final String MONITORED_ATTRIBUTE_TYPE_ATTRIBUTE_NAME = "maType";
    public static final String CONTEXTUAL_ATTRIBUTE_TYPE_ATTRIBUTE_NAME = "saType";
    public static final String KIND_ATTRIBUTE_NAME = "kind";
    public static final String ACTIVITY_KIND_ATTRIBUTE_NAME = "act:kind";
    public static final String HANDLER_NAME_ATTRIBUTE_NAME = "handlerName";
    public static final String START_ATTRIBUTE_NAME = "start";
    public static final String END_ATTRIBUTE_NAME = "end";
    /**
     * The value is "literName", not "literalName"; a lookup spelled any other way finds no
     * attribute.
     */
    public static final String LITERAL_NAME_ATTRIBUTE_NAME = "literName";
    public static final String BUILDER_NAME_ATTRIBUTE_NAME = "builderName";
    public static final String IN_USE_TIME_OUT_ATTRIBUTE_NAME = "inUseTimeout";
    public static final String TIME_OUT_ATTRIBUTE_NAME = "timeout";
    public static final String FROM_ATTRIBUTE_NAME = "from";
    public static final String TO_ATTRIBUTE_NAME = "to";

    //Element names
    public static final String MONITORED_ATTRIBUTE_ELEMENT_NAME = "monitoredAttribute";
    public static final String CONTEXTUAL_ATTRIBUTE_ELEMENT_NAME = "contextualAttribute";
    public static final String MEASUREMENT_ELEMENT_NAME = "Measurement";

    //Cartridge names
    public static final String WIN32UI_CARTRIDGE_NAME = "win32ui";
    public static final String NETWORK_CARTRIDGE_NAME = "network";

    //KeyPropertyTypes
    public static final String UI_KEY = "ui:key";
    public static final String UI_BUTTON = "ui:button";
    public static final String UI_TITLE = "ui:title";
    public static final String UI_WINDOW = "ui:window";
    public static final String UI_OWNED_BY_WITHIN = "ui:ownedByWithin";
    public static final String UI_CONTAINED_WITHIN = "ui:containedWithin";
    public static final String UI_CLASS = "ui:class";
    public static final String UI_TEXT = "ui:text";
    /**
     * Filed under the key property types, although its value is a plain attribute name with no
     * "ui:" prefix.
     */
    public static final String EVENT_ATTRIBUTE_NAME = "event";

    //Identifier Types
    public static final String REFERENCE_OR_DEFINE_ID_TYPE = "referenceORdefine";
    public static final String DEFINE_ID_TYPE = "define";
    public static final String REDEFINE_ID_TYPE = "redefine";
    public static final String REFERENCE_ID_TYPE = "reference";

    // SYS-EVENT Types
    public static final String APPLICATION_MEASURE = "application";
    public static final String USER_MEASURE = "user";
}
