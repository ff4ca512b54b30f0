// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * An operation failed on the node; carries the IPMI completion code and command code when the
 * node answered with an error.
 */
public class PluginOperationFailedException extends Exception {

    private final PluginOperationFailureReason reason;
    private final byte completionCode;
    private final byte commandCode;

    public PluginOperationFailedException(String message) {
        this(message, null, (byte) 0, (byte) 0);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason, byte completionCode,
            byte commandCode) {
        super(message);
        this.reason = reason;
        this.completionCode = completionCode;
        this.commandCode = commandCode;
    }

    public PluginOperationFailureReason getReason() {
        return reason;
    }

    public byte getOperationFailureCompletionCode() {
        return completionCode;
    }

    public byte getOperationFailureCommandCode() {
        return commandCode;
    }
}
