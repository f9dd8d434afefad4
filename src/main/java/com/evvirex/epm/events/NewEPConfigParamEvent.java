/*
 * Event carrying new endpoint configuration parameters.
 */
package com.evvirex.epm.events;

import com.evvirex.common.agent.configuration.WindowsEpConfigParams;

public class NewEPConfigParamEvent implements Event {

    private WindowsEpConfigParams epConfigParams;

    public NewEPConfigParamEvent(WindowsEpConfigParams epConfigParams) {
        // The parameters object is stored as given, with no copy or null check.
        this.epConfigParams = epConfigParams;
    }

    public WindowsEpConfigParams getEpConfigParams() {
        return epConfigParams;
    }

}
