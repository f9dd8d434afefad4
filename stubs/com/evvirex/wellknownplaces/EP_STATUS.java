/* Stand-in for the platform's endpoint connectivity status (written from its callers). */
package com.evvirex.wellknownplaces;

public enum EP_STATUS {
    Reporting,
    Stopped,
    Disconnected,
    Connected
}
