// Replacement for the SNMP library's Dell trap filter (SNMP library, not served by any registry).
package ni.snmplib;

import java.util.Set;

/**
 * Tells Dell traps (enterprise 1.3.6.1.4.1.674 and below) from others, and which of them to drop.
 * The dropped specific traps carry nothing for the host to act on:
 * <ul>
 * <li>1001: a test alert, sent when an operator checks the alert settings;</li>
 * <li>1013: a log-cleared notice, the log having been cleared on purpose.</li>
 * </ul>
 */
public final class DellSNMPEventFilter {

    private static final String DELL_ENTERPRISE = "1.3.6.1.4.1.674";
    private static final Set<Integer> DROPPED = Set.of(1001, 1013);

    private DellSNMPEventFilter() {
    }

    public static boolean isDellSNMPTrap(String enterpriseId) {
        return enterpriseId.equals(DELL_ENTERPRISE) || enterpriseId.startsWith(DELL_ENTERPRISE + ".");
    }

    public static boolean dropTheTrap(String enterpriseId, int specificTrap) {
        return isDellSNMPTrap(enterpriseId) && DROPPED.contains(specificTrap);
    }
}
