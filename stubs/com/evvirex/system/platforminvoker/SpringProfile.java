/* Stand-in for the platform's Spring profiles that a component may switch on (written from its callers). */
package com.evvirex.system.platforminvoker;

public enum SpringProfile {
    EPM_MOBILE
}
