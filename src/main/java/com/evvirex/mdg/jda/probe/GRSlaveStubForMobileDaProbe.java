/*
 * No-op implementation of IGRSlave: lifecycle and notification methods do nothing, and every query
 * returns a fixed value without looking at its arguments.
 */
package com.evvirex.mdg.jda.probe;

import com.evvirex.system.gr.common.GRException;
import com.evvirex.system.gr.slave.IGRSlave;

import java.util.Collection;
import java.util.Iterator;

public class GRSlaveStubForMobileDaProbe implements IGRSlave {
    public void init() throws Exception {

    }

    public void terminate() {

    }

    @Override
    public void registerNotification(INotificationHandler handler, String... pathRoots) throws GRException {

    }

    @Override
    public void unregisterNotification(INotificationHandler handler) {

    }

    @Override
    public Object queryValue(String path, String name, boolean useInheritance) throws GRException {
        // Every path and name gets Integer.MAX_VALUE, so a caller reading a numeric setting
        // through this overload sees the largest int.
        return Integer.MAX_VALUE;
    }

    public Object queryValue(String path, String name, Integer pathLevelsToKeep) throws GRException {
        return null;
    }

    @Override
    public <T> T queryValue(String path, String name, boolean useInheritance, T defaultValue) throws GRException {
        return null;
    }

    public Iterator<String> enumeratePaths(String parentPath) {
        return null;
    }

    @Override
    public Iterator<String> enumerateNames(String path) throws GRException {
        return null;
    }

    public Collection<String> findPath(String path, String filterRegexp) {
        return null;
    }
}
