/*
 * Encodes an osdp_PDCAP reply from a list of capabilities, each written as three bytes in list
 * order: function code, compliance level, then number of. The constants are the function codes
 * callers pass when building a Capability.
 */
package z9.osdp.data.reply;

import java.util.List;

import z9.osdp.OSDPPacket;

/**
 * osdp_PDCAP: three bytes per capability (function code, compliance level, number of).
 */
public class DeviceCapabilitiesReport implements OSDPPacket.Data
{
    public static final int CONTACT_STATUS_MONITORING = 1;
    public static final int OUTPUT_CONTROL = 2;
    public static final int CARD_DATA_FORMAT = 3;
    public static final int READER_LED_CONTROL = 4;
    public static final int READER_AUDIBLE_OUTPUT = 5;
    public static final int READER_TEXT_OUTPUT = 6;
    public static final int CHECK_CHARACTER_SUPPORT = 8;
    public static final int COMMUNICATION_SECURITY = 9;
    public static final int READERS = 13;

    private final List<Capability> capabilities;

    public DeviceCapabilitiesReport(List<Capability> capabilities)
    {
        this.capabilities = capabilities;
    }

    @Override
    public byte[] encode()
    {
        // Sizes the reply at three bytes per capability, so an empty list gives an empty array.
        byte[] b = new byte[3 * capabilities.size()];
        for (int i = 0; i < capabilities.size(); i++)
        {
            Capability c = capabilities.get(i);
            // Each int is cast to a byte, so a value above 255 keeps just its low eight bits; for
            // example 300 is written as 44.
            b[3 * i] = (byte) c.functionCode;
            b[3 * i + 1] = (byte) c.compliance;
            b[3 * i + 2] = (byte) c.numberOf;
        }
        return b;
    }

    public static class Capability
    {
        private final int functionCode;
        private final int compliance;
        private final int numberOf;

        public Capability(int functionCode, int compliance, int numberOf)
        {
            this.functionCode = functionCode;
            this.compliance = compliance;
            this.numberOf = numberOf;
        }
    }
}
