/*
 * Counts, for one named dictionary key, how many times it was defined and referenced while a model
 * is built, and keeps the id format of its latest definition. Snapshot and restoreFromSnapshot let
 * a builder roll both counts back to an earlier point.
 */
package com.evvirex.mdg.jda.activities.builder;

import org.apache.commons.lang.StringUtils;

public class ModelDictionaryKey {
    private final String name;
    private String idFormat = "";
    private int defining = 0;
    private int referencing = 0;

    /**
     * A null or empty name throws, so no key object is ever built with one.
     */
    public ModelDictionaryKey(String name) {
        this.name = name;
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Dictionary entry name is empty!");
        }
    }

    public String getName() {
        return name;
    }

    public boolean isDefined() {
        return defining > 0;
    }

    public void define() {
        define("");
    }

    /** When defined, set the id-format of the key */
    public void define(String idFormat) {
        defining++;
        this.idFormat = idFormat;
    }

    public boolean isReferenced() {
        return referencing > 0;
    }

    public void reference() {
        referencing++;
    }

    public Snapshot snapshot() {
        return new Snapshot(this);
    }

    /**
     * Restores the two counts only, and idFormat keeps its current value. A snapshot from a
     * different key object is rejected by identity, even if the name is the same.
     */
    public void restoreFromSnapshot(Snapshot snapshot) {
        if (snapshot.source != this) {
            throw new IllegalArgumentException("Trying to restore entry " + this + " from snapshot of entry " + snapshot.source);
        }
        defining = snapshot.defining;
        referencing = snapshot.referencing;
    }

    public static class Snapshot {
        private final ModelDictionaryKey source;
        private final int defining;
        private final int referencing;

        public Snapshot(ModelDictionaryKey source) {
            this.source = source;
            this.defining = source.defining;
            this.referencing = source.referencing;
        }
    }

    @Override
    public String toString() {
        return "DictionaryEntry{" +
                "name='" + name + '\'' +
                ", idFormat='" + idFormat + '\'' +
                ", defining=" + defining +
                ", referencing=" + referencing +
                '}';
    }

}
