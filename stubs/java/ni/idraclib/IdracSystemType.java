// Replacement for the iDRAC library's system types (iDRAC library, not served by any registry).
package ni.idraclib;

/**
 * Kinds of 12G system an iDRAC 7 may manage.
 */
public enum IdracSystemType {
    DELL_12G_MONOLITHIC,
    DELL_12G_BLADE
}
