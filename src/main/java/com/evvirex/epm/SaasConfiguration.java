/*
 * Holds the SaaS-mode flag mapped from the GR field "saasmode"; update copies the flag from a
 * newer mapped object into this instance, so code holding this object sees the change.
 */
package com.evvirex.epm;

import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GRObjectMapped
public class SaasConfiguration implements UpdatableGRObject<SaasConfiguration> {

    private static final Logger LOG = LoggerFactory.getLogger(SaasConfiguration.class);

    @GRField("saasmode")
    private boolean saasMode;

    @Override
    public void update(SaasConfiguration newGRObj) {
        this.saasMode = newGRObj.saasMode;
    }

    public boolean isSaasMode() {
        return saasMode;
    }
}
