// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Operating systems the in-band channel knows, with the text the node properties use.
 */
public enum InbandOSType {
    UNKNOW("Unknown"),
    WINDOWS("Windows"),
    LINUX("Linux"),
    XEN("Xen"),
    ESX("ESX");

    private final String value;

    InbandOSType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
