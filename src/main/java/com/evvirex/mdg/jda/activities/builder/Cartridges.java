package com.evvirex.mdg.jda.activities.builder;

/**
 * Define what cartridges are needed for the activity builder.
 */
public interface Cartridges {
    /**
     * The only contribution shown is the mobile SDK.
     */
    MobileSdk getMobile();
}
