/*
 * Fixes the build order over an activity model: the final walkModel runs the before hook, then
 * states, then attributes, then the after hook. ActivityFactory calls it at the end of its
 * constructor, after setting the fields the hooks read.
 */
package com.evvirex.mdg.jda.activities.projectors;

import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;

public abstract class ActivityProjector {
    protected final MobileActivityBuilder.ActivityModel model;

    protected ActivityProjector(final MobileActivityBuilder.ActivityModel model) {
        this.model = model;
    }

    protected final void walkModel() {
        beforeWalk();
        walkStates();
        walkAttributes();
        afterWalk();
    }

    protected abstract void beforeWalk();
    protected abstract void walkStates();
    protected abstract void walkAttributes();
    protected abstract void afterWalk();
}
