/* Stand-in for the platform's interface of GR-mapped objects that take later values of their repository path (written from its callers). */
package com.evvirex.system.gr.jcr.om;

public interface UpdatableGRObject<T> {

    /**
     * Called by GRMappingLoader with a freshly loaded object when the repository changes under the path.
     */
    void update(T newGRObj);
}
