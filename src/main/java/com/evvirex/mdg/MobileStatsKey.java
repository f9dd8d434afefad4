/*
 * Encodes and decodes the accumulator key strings used by MobileStats: a stats type name,
 * optionally followed by ## and an application identifier. toNormalizedString builds the string
 * from a data collector key, and fromNormalizedString splits it back into type and identifier,
 * leaving the identifier null when the string has no separator after its first character.
 */
package com.evvirex.mdg;

import com.evvirex.mdg.dc.DataCollectorKey;

import org.apache.commons.lang.StringUtils;

public class MobileStatsKey {
    public final static String KEY_SEP = "##";
    private MobileStatsType mobileStatsType;
    private String applicationIdentifier;

    MobileStatsKey(MobileStatsType mobileStatsType, String applicationIdentifier) {
        this.mobileStatsType = mobileStatsType;
        this.applicationIdentifier = applicationIdentifier;
    }

    MobileStatsType getMobileStatsType() {
        return mobileStatsType;
    }

    String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    static String toNormalizedString(DataCollectorKey key, MobileStatsType statsType) {
        return statsType.name() + KEY_SEP + getApplicationIndentifier(key);
    }

    /**
     * The first separator splits the string, so an identifier that itself contains ## stays whole;
     * a string without a separator is read as a bare type name.
     */
    static MobileStatsKey fromNormalizedString(String statsId) {

        int appIdentifierIndex = statsId.indexOf(KEY_SEP);
        if (appIdentifierIndex > 0) {
            String statsType = statsId.substring(0, appIdentifierIndex);
            String appIdentifier = statsId.substring(appIdentifierIndex + KEY_SEP.length());
            return new MobileStatsKey(MobileStatsType.valueOf(statsType), appIdentifier);
        }
        return new MobileStatsKey(MobileStatsType.valueOf(statsId), null);
    }

    /**
     * Uses the app key, and falls back to the package name when the key is null or empty.
     */
    public static String getApplicationIndentifier(DataCollectorKey key) {
        if (StringUtils.isEmpty(key.getAppKey())) {
            return key.getApplicationPackageName();
        }
        return key.getAppKey();
    }
}
