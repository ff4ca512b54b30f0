// Replacement for the Node Manager library's request constants (NM library, not served by any registry).
package ni.nmlib;

/**
 * Constants of Node Manager requests.
 */
public final class Nm15IpmiPayloadRequest {

    /** Policy trigger type: none (the limit always applies). */
    public static final byte noPolicyTrigger = 0;

    private Nm15IpmiPayloadRequest() {
    }
}
