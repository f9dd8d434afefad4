/*
 * Checked exception carrying the int ID for which no context was found.
 */
package com.evvirex.epm.events;

public class ContextNotFoundException extends Exception {

    int epid;

    public ContextNotFoundException(int epid) {
        this.epid = epid;
    }

    public int getEPID() {
        return epid;
    }
}
