// Replacement for the IPMI library's response type (IPMI library, not served by any registry).
package ni.ipmilib.utils;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

/**
 * One IPMI response: the command it answers, its completion code and its additional data.
 */
public class IpmiPayloadResponse {

    private final byte commandCode;
    private final byte completionCode;
    private final byte[] addData;

    public IpmiPayloadResponse(byte commandCode, byte completionCode, byte[] addData) {
        this.commandCode = commandCode;
        this.completionCode = completionCode;
        this.addData = addData;
    }

    public byte[] getAddData() {
        return addData;
    }

    public int getAddDataLength() {
        return addData.length;
    }

    /**
     * Throws when the completion code is not 0, carrying that code and the command code.
     */
    public void verifySuccessfulCompletion() throws PluginOperationFailedException {
        if (completionCode != 0) {
            throw new PluginOperationFailedException(String.format(
                    "IPMI command 0x%02X failed with completion code 0x%02X", commandCode, completionCode),
                    null, completionCode, commandCode);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("cmd=0x%02X cc=0x%02X data=", commandCode, completionCode));
        for (byte b : addData) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
