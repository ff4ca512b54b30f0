// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

import java.net.InetAddress;
import java.util.Date;

/**
 * A platform event as the host receives it.
 */
public class PlatformEventData {

    public final NodeCapabilityType type;
    public final Date time;
    public final SeverityLevel severity;
    public final InetAddress source;
    public final String description;

    public PlatformEventData(NodeCapabilityType type, Date time, SeverityLevel severity, InetAddress source,
            String description) {
        this.type = type;
        this.time = time;
        this.severity = severity;
        this.source = source;
        this.description = description;
    }
}
