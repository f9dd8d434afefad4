package com.evvirex.vdi.vcenter.dc.attributes;

import com.evvirex.common.vdi.VDIEntityType;
import com.evvirex.vdi.vcenter.dc.filters.Filter;
import com.google.common.collect.Lists;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports property changes of vSphere inventory objects to observers, one observer per property
 * filter created on a private property collector.
 */
public class AttributeCollector
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AttributeCollector.class);
    private PropertyCollector propertyCollector;
    /**
     * Keyed by the filter's reference, which is what each PropertyFilterUpdate carries back in
     * checkForUpdate.
     */
    private Map<ManagedObjectReference, AttributesUpdateObserver> attributesUpdateObserverMap = new HashMap<>();
    /**
     * An empty version asks the server for the full current state. After each call it holds the
     * last version, so the next call returns only later changes.
     */
    private String updateVersion = "";

    public AttributeCollector(ServiceInstance si) throws RemoteException
    {
        // A separate collector keeps these filters and their version sequence apart from the
        // service's default collector.
        propertyCollector = si.getPropertyCollector().createPropertyCollector();
    }


    /**
     * Destroying the collector also removes every filter created on it. Failures are only logged.
     */
    public void stop()
    {
        LOGGER.info("Stopping AttributeCollector");
        try
        {
            if(propertyCollector != null)
            propertyCollector.destroyPropertyCollector();
        }
        catch(Exception e)
        {
            LOGGER.error("Error in calling destroyPropertyCollector", e);
        }
    }

    /**
     * Drains all pending updates without blocking and passes each filter's changes to its
     * observer.
     */
    public void checkForUpdate() throws Exception
    {
        LOGGER.info("Enter checkForUpdate()::");

        boolean moreUpdates = true;
        UpdateSet updateSet = null;
        while (moreUpdates)
        {
            WaitOptions options = new WaitOptions();
            // Zero means return at once, with a null set when nothing has changed.
            options.setMaxWaitSeconds(0);
            updateSet = propertyCollector.waitForUpdatesEx(updateVersion, options);

            if(updateSet!=null) {
                updateVersion = updateSet.getVersion();
                LOGGER.info("Got updateSet version [{}]  truncated [{}]", updateVersion, updateSet.getTruncated());
                for (PropertyFilterUpdate propertyFilterUpdate : updateSet.getFilterSet())
                {
                    ManagedObjectReference filter = propertyFilterUpdate.getFilter();
                    AttributesUpdateObserver observer = attributesUpdateObserverMap.get(filter);
                    observer.handleAttributesUpdate(propertyFilterUpdate);
                }
            }
            // A truncated set means the server held back more updates. The loop calls again with
            // the new version until a set comes back untruncated or null.
            if(updateSet != null && updateSet.getTruncated() != null ) {
                moreUpdates = updateSet.getTruncated();
            }
            else {
                moreUpdates = false;
            }
        }
        LOGGER.info("Exit checkForUpdate()::");
    }

    /**
     * Generic interface for adding a property of a specific type.
     *
     * @param root           The filter whose view is the root of the inventory traversal.
     * @param entityType     The type of managed entity.  e.g. VM.
     * @param propertyPaths The list of properties from the entity type to fetch in each update.
     * @param observer       The listener to receive update notifications.
     * @throws Exception
     */
    public void addFilter(Filter root, VDIEntityType entityType,
                          String[] propertyPaths, AttributesUpdateObserver observer) throws Exception
    {
        addFilter(Lists.newArrayList(root), entityType, propertyPaths, observer);

    }

    /**
     * Generic interface for adding a property of a specific type.
     *
     * @param roots          The filters whose views are the roots of the inventory traversal.
     * @param entityType     The type of managed entity.  e.g. VM.
     * @param propertyPaths The list of properties from the entity type to fetch in each update.
     * @param observer       The listener to receive update notifications.
     * @throws Exception
     */
    public void addFilter(List<Filter> roots, VDIEntityType entityType,
                          String[] propertyPaths, AttributesUpdateObserver observer) throws Exception
    {
        // Both kinds of view are traversed through their "view" property, so a root may be either
        // a ContainerView or a ListView.
        TraversalSpec[] traversalSpec = new TraversalSpec[2];
        traversalSpec[0] = PropertyCollectorUtil.createTraversalSpec("containerViewTraversal","ContainerView","view", new SelectionSpec[0]);
        traversalSpec[1] = PropertyCollectorUtil.createTraversalSpec("listViewTraversal","ListView","view", new SelectionSpec[0]);

        ObjectSpec[] objectSet = new ObjectSpec[roots.size()];
        for(int i = 0 ; i < roots.size() ; i++) {

            Filter filter = roots.get(i);
            // Skip is true, so the view object itself is not reported, only the objects it lists.
            objectSet[i] = PropertyCollectorUtil.creatObjectSpec(filter.getView().getMOR(), true, traversalSpec);
        }

        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.setObjectSet(objectSet);
        // The enum constant name is sent as the managed object type, and only the listed property
        // paths are collected.
        propertyFilterSpec.setPropSet(new PropertySpec[] { PropertyCollectorUtil.createPropertySpec(entityType.name(), false, propertyPaths) });
        // Objects that disappear are reported in the results instead of failing the whole filter.
        propertyFilterSpec.setReportMissingObjectsInResults(true);

        try {
            // Partial updates are on, so after the first set only changed properties are sent.
            PropertyFilter propertyFilter = propertyCollector.createFilter(propertyFilterSpec, true);
            attributesUpdateObserverMap.put(propertyFilter.getMOR(), observer);
        }
        catch(InvalidProperty e) {
            LOGGER.error("failed to create propertyFilter since property name [{}] is invalid", e.getName());
            // Rethrown after logging so the caller learns which property name was rejected. No
            // observer is registered in that case.
            throw e;
        }
    }
}
