/*
 * Selects every inventory object of one entity type below a container entity by creating a
 * recursive container view on the server. The container is given directly or found by its
 * inventory path.
 */
package com.evvirex.vdi.vcenter.dc.filters;

import com.evvirex.common.vdi.VDIEntityType;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;

public class InventoryFilter extends Filter {

    private final VDIEntityType entityType;

    private ManagedEntity containerEntity;

    public InventoryFilter(ServiceInstance si, VDIEntityType entityType, ManagedEntity containerEntity) throws RemoteException {
        this.entityType = entityType;
        this.containerEntity = containerEntity;
        // The type name is passed as the vCenter object type, so VDIEntityType constant names must
        // equal vCenter type names; true makes the view include nested descendants, not only
        // direct children.
        this.view = si.getViewManager().createContainerView(containerEntity, new String[]{entityType.name()}, true);
    }

    public InventoryFilter(ServiceInstance si, VDIEntityType entityType, String path) throws RemoteException {
        // The path is resolved through the search index before the view is created; the resulting
        // entity is passed on to the main constructor as the container.
        this(si, entityType, si.getSearchIndex().findByInventoryPath(path));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("InventoryFilter").append("{");
        sb.append("objectType='").append(entityType);
        sb.append(", containerEntity='").append(containerEntity);

        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }


}
