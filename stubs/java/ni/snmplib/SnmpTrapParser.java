// Replacement for the SNMP library's trap parser (SNMP library, not served by any registry);
// the BER decoding is handed on to SNMP4J.
package ni.snmplib;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * One SNMPv1 trap message: version, community and the trap PDU.
 */
public class SnmpTrapParser {

    private final PDUv1 pdu = new PDUv1();

    /** Decodes the message; data that is no SNMPv1 trap throws. */
    public SnmpTrapParser(byte[] raw) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(raw));
        BER.MutableByte type = new BER.MutableByte();
        BER.decodeHeader(in, type);
        if (type.getValue() != BER.SEQUENCE) {
            throw new IOException("Not an SNMP message");
        }
        Integer32 version = new Integer32();
        version.decodeBER(in);
        new OctetString().decodeBER(in);
        pdu.decodeBER(in);
        if (version.getValue() != SnmpConstants.version1 || pdu.getType() != PDU.V1TRAP) {
            throw new IOException("Not an SNMPv1 trap");
        }
    }

    public String getEnterpriseID() {
        return pdu.getEnterprise().toDottedString();
    }

    public int getSpecificTrap() {
        return pdu.getSpecificTrap();
    }

    public String getAgentAddr() {
        return pdu.getAgentAddress().getInetAddress().getHostAddress();
    }

    /** The value of the first variable binding when it is an octet string, else null. */
    public byte[] getFirstVariableBytes() {
        Variable v = pdu.size() == 0 ? null : pdu.get(0).getVariable();
        return v instanceof OctetString ? ((OctetString) v).getValue() : null;
    }
}
