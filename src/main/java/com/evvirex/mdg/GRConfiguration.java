/*
 * Holds mobile settings read from GR: rejected package names, the saasmode flag exposed as B2C
 * mode, and the enterprise-logging switch. The constructor reads every value, then registers for
 * changes under "evvirex.mobile"; the change handler rereads them.
 */
package com.evvirex.mdg;

import com.evvirex.mdg.configuration.MobileDeviceConfigurationManager;
import com.evvirex.system.gr.slave.IGRSlave;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * GR based configuration
 */
public class GRConfiguration implements IGRSlave.INotificationHandler, MobileDeviceConfigurationManager.DeviceConfigurationManagerConfiguration,OperationalConfiguration {
    private static Logger LOG = LoggerFactory.getLogger(GRConfiguration.class);

    private IGRSlave gr;
    private Set<String> rejectedPkgNames = new HashSet<String>();
    private boolean saasMode;
	private boolean turnOffEnterpriseLogging;

    public GRConfiguration(IGRSlave gr) {
        this.gr = gr;
        // Values are read before registering, so a failed first read throws from the constructor
        // before any handler is registered.
        refreshValuesFromGR();
        gr.registerNotification(this, new String[]{"evvirex.mobile"} );
    }

    private void refreshValuesFromGR() {
		//get configuration value from GR
        String[] rejectPackageses = (String[])gr.queryValue("evvirex.mobile.configuration","rejectPackages",false);

        // A null or empty array yields a fresh empty set, so getRejectedPkgNames never returns
        // null.
        if (ArrayUtils.isEmpty(rejectPackageses)){
            rejectedPkgNames = new HashSet<String>();
        }else {
            // A new set replaces the field instead of being mutated, so a caller holding the old
            // set sees no change from a later refresh.
            rejectedPkgNames = new HashSet<String>(Arrays.asList(rejectPackageses));
        }


        saasMode = (Boolean)gr.queryValue("evvirex.mobile","saasmode",false);
		turnOffEnterpriseLogging = (Boolean)gr.queryValue("evvirex.mobile","turnOffEnterpriseLogging",false);
	}

	public boolean isTurnOffEnterpriseLogging() {
		return turnOffEnterpriseLogging;
	}

	@Override
    public Set<String> getRejectedPkgNames() {
        return rejectedPkgNames;
    }

    /**
     * Any change under "evvirex.mobile" rereads every value. If a read fails, fields already
     * reassigned keep their new values and the rest keep their old ones.
     */
    public void onChange(Set<IGRSlave.INotificationHandler.ChangePath> paths) {
        try {
            refreshValuesFromGR();
        } catch (Exception e) {
            LOG.error("failed to refresh values from GR",e);
        }
    }

	@Override
	public boolean isB2CMode() {
		return saasMode;
	}

}
