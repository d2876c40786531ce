/*
 * Encodes an osdp_ISTATR reply as one byte per input, in list order, each byte being that input's
 * InputStatus ordinal.
 */
package z9.osdp.data.reply;

import java.util.List;

import z9.osdp.OSDPPacket;

/**
 * osdp_ISTATR: one byte per input, 0 inactive and 1 active.
 */
public class InputStatusReport implements OSDPPacket.Data
{
    private final List<InputStatus> statuses;

    public InputStatusReport(List<InputStatus> statuses)
    {
        this.statuses = statuses;
    }

    @Override
    public byte[] encode()
    {
        byte[] b = new byte[statuses.size()];
        for (int i = 0; i < b.length; i++)
        {
            // INACTIVE gives 0 and ACTIVE gives 1, so reordering the enum changes the bytes sent.
            b[i] = (byte) statuses.get(i).ordinal();
        }
        return b;
    }
}
