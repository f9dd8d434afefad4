/*
 * Wraps a vCenter managed object view whose contents define a set of inventory entities;
 * subclasses create the view and getManagedEntities turns its object references into ManagedEntity
 * objects. EMPTY always yields no entities.
 */
package com.evvirex.vdi.vcenter.dc.filters;

import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObjectView;
import com.vmware.vim25.mo.util.MorUtil;

import java.rmi.RemoteException;

public abstract class Filter {
    /**
     * Holds no view; it serves as a neutral operand wherever a filter is required but nothing
     * should be added or removed.
     */
    public static final Filter EMPTY = new EmptyFilter();
    protected ManagedObjectView view = null;



    public ManagedObjectView getView() {
        return view;
    }


    public void destroy() throws RemoteException {
        view.destroyView();
    }

    public ManagedEntity[] getManagedEntities() {
        // Reads the view's current reference list on every call, so the result follows later
        // changes to the view.
        return MorUtil.createManagedEntities(view.getServerConnection(), MorUtil.createMORs(view.getView()));
    }


    static class EmptyFilter extends Filter {

        @Override
        public ManagedEntity[] getManagedEntities() {
            return new ManagedEntity[0];
        }
    }

}
