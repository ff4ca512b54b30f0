// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Health of one component: its name, status and a description.
 */
public class EntityHealthData {

    public final String component;
    public String status;
    public String desc;

    public EntityHealthData(String component, String status, String desc) {
        this.component = component;
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
