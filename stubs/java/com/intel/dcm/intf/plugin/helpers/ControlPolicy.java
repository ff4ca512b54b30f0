// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * A power control policy; two policies are equal when their limits are.
 */
public class ControlPolicy {

    private int limit;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ControlPolicy && ((ControlPolicy) o).limit == limit;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(limit);
    }
}
