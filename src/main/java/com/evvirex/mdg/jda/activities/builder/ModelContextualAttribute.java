/*
 * Holds one contextual attribute as declared for an activity: its type, its UI and capture names,
 * and the conversion pattern and target given with it. Every field is public and set once by the
 * constructor.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.common.monitors.AttributeTypes;

public class ModelContextualAttribute {
    public final AttributeTypes.Contextual type;
    public final String uiName;
    public final String captureName;
    public final String convertPattern;
    public final String convertTo;

    public ModelContextualAttribute(AttributeTypes.Contextual type, String uiName, String captureName, String convertPattern, String convertTo) {
        this.type = type;
        this.uiName = uiName;
        this.captureName = captureName;
        this.convertPattern = convertPattern;
        this.convertTo = convertTo;
    }

    @Override
    public String toString() {
        // Every string field is printed inside quotes.
        return "ModelContextualAttribute{" +
                "type=" + type +
                ", uiName='" + uiName + '\'' +
                ", captureName='" + captureName + '\'' +
                ", convertPattern='" + convertPattern + '\'' +
                ", convertTo='" + convertTo + '\'' +
                '}';
    }
}
