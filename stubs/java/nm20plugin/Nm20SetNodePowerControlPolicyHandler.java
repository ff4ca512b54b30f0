// Replacement for the NM 2.0 base plug-in's power limit handler (NM base plug-in, not served by any
// registry). The plug-in only names the class, as the type of a field it never sets; it has no members.
package nm20plugin;

/**
 * The NM 2.0 power limit handler; the Dell handler sets limits itself.
 */
public class Nm20SetNodePowerControlPolicyHandler {
}
