package com.evvirex.vdi.vcenter.dc.filters;

import com.vmware.vim25.mo.ListView;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;

/**
 * Every constructor creates a ListView, which the casts in modify rely on.
 */
public class ListFilter extends Filter {

    public ListFilter(ServiceInstance si) throws RemoteException {
        // Starts with no members.
        view = si.getViewManager().createListView(new ManagedObject[]{});
    }

    /**
     * Construct a ListFilter holding the given objects
     *
     * @param si      ServiceInstance
     * @param objects initial list of objects
     */
    public ListFilter(ServiceInstance si, ManagedObject... objects) throws RemoteException {
        // A null array is rejected. An empty one gives an empty list.
        if (objects == null) throw new IllegalArgumentException();
        view = si.getViewManager().createListView(objects);
    }

    /**
     * Construct a ListFilter from another Filter
     *
     * @param srcFilter Filter to copy to this object
     */
    public ListFilter(ServiceInstance si, Filter srcFilter) throws RemoteException {
        // A single Filter argument binds here, not to the varargs constructor.
        view = si.getViewManager().createListViewFromView(srcFilter.getView());
    }

    /**
     * Construct a ListFilter from the union of srcFilters
     *
     * @param srcFilters Filters to copy to this object
     */
    public ListFilter(ServiceInstance si, Filter... srcFilters) throws RemoteException {
        // At least one source is required. The first seeds the view and the rest are added in
        // order.
        if (srcFilters == null || srcFilters.length == 0) {
            throw new IllegalArgumentException("");
        }
        view = si.getViewManager().createListViewFromView(srcFilters[0].getView());
        for (int i = 1; i < srcFilters.length; i++) {
            this.add(srcFilters[i]);
        }

    }

    public void add(ManagedEntity... toAdd) throws RemoteException {
        modify(toAdd, new ManagedEntity[0]);
    }

    public void remove(ManagedEntity... toRemove) throws RemoteException {
        modify(new ManagedEntity[0], toRemove);
    }

    public void modify(ManagedEntity[] toAdd, ManagedEntity[] toRemove) throws RemoteException {
        ((ListView) view).modifyListView(toAdd, toRemove);
    }


    public void add(Filter toAdd) throws RemoteException {
        // EMPTY supplies the no-op removal side.
        modify(toAdd, EMPTY);
    }

    public void remove(Filter toRemove) throws RemoteException {
        modify(EMPTY, toRemove);
    }

    /**
     * Both filters are resolved to their current entities at call time.
     */
    public void modify(Filter toAdd, Filter toRemove) throws RemoteException {
        ((ListView) view).modifyListView(toAdd.getManagedEntities(), toRemove.getManagedEntities());
    }

    @Override
    public String toString() {
        return "ListFilter";
    }


}
