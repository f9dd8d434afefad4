/*
 * Mutable model of one state: name, type (Regular, Match or NoMatch), a measure flag, the timers
 * it defines or redefines, its outgoing event and timer transitions, and an optional availability
 * setting. Builders add to it until lock, after which the stored collections reject changes. The
 * getters hand out read-only views that still reflect later additions made before lock.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelState {
    public final String name;
    public final Type type;
    public final boolean measureTimeToNextState;

    public enum Type {
        Regular, Match, NoMatch;
    }

    /**
     * Timer name mapped to duration; a second put for the same name replaces the earlier duration.
     */
    private Map<String, Integer> definedTimers = new HashMap<>();
    private Map<String, Integer> redefinedTimers = new HashMap<>();
    private List<ModelEventTransition> eventTransitions = new ArrayList<>();
    private List<ModelTimerTransition> timerTransitions = new ArrayList<>();
    /**
     * Null means the setting has not been given yet.
     */
    private Boolean setAvailable;

    public ModelState(String name, Type type, boolean measureTimeToNextState) {
        this.name = name;
        this.type = type;
        this.measureTimeToNextState = measureTimeToNextState;
    }

    public Map<String, Integer> getDefinedTimers() {
        return Collections.unmodifiableMap(definedTimers);
    }

    public void defineTimer(String name, Integer duration) {
        definedTimers.put(name, duration);
    }

    public Map<String, Integer> getRedefinedTimers() {
        return Collections.unmodifiableMap(redefinedTimers);
    }

    public void redefineTimer(String name, Integer duration) {
        redefinedTimers.put(name, duration);
    }

    public List<ModelEventTransition> getEventTransitions() {
        return Collections.unmodifiableList(eventTransitions);
    }

    public void add(ModelEventTransition transition) {
        eventTransitions.add(transition);
    }

    public List<ModelTimerTransition> getTimerTransitions() {
        return Collections.unmodifiableList(timerTransitions);
    }

    public void add(ModelTimerTransition transition) {
        timerTransitions.add(transition);
    }

    public Boolean isSetAvailable() {
        return setAvailable;
    }

    /**
     * Accepts a non-null setting once; a second attempt throws.
     */
    public void setAvailable(Boolean setAvailable) throws ActivityBuilderException {
        if (this.setAvailable != null) {
            throw new ActivityBuilderException("Action setAvailable already defined for state " + name);
        }
        this.setAvailable = setAvailable;
    }

    /**
     * Replaces each collection with a read-only wrapper, so later defineTimer, redefineTimer or
     * add calls throw UnsupportedOperationException. setAvailable is not affected.
     */
    public void lock() {
        definedTimers = Collections.unmodifiableMap(definedTimers);
        redefinedTimers = Collections.unmodifiableMap(redefinedTimers);
        eventTransitions = Collections.unmodifiableList(eventTransitions);
        timerTransitions = Collections.unmodifiableList(timerTransitions);

    }

    @Override
    public String toString() {
        return "ModelState{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", measureTimeToNextState=" + measureTimeToNextState +
                ", setAvailable=" + setAvailable +
                ", definedTimers=" + definedTimers +
                ", redefinedTimers=" + redefinedTimers +
                ", eventTransitions=" + eventTransitions +
                ", timerTransitions=" + timerTransitions +
                '}';
    }
}
