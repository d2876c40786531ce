/*
 * Encodes an osdp_LSTATR reply as two bytes, tamper status then power status, each the ordinal of
 * its enum.
 */
package z9.osdp.data.reply;

import z9.osdp.OSDPPacket;

/**
 * osdp_LSTATR: tamper status, then power status.
 */
public class LocalStatusReport implements OSDPPacket.Data
{
    private final LocalTamperStatus tamperStatus;
    private final LocalPowerStatus powerStatus;

    public LocalStatusReport(LocalTamperStatus tamperStatus, LocalPowerStatus powerStatus)
    {
        this.tamperStatus = tamperStatus;
        this.powerStatus = powerStatus;
    }

    @Override
    public byte[] encode()
    {
        // Reordering either enum changes these bytes; for example TAMPER with FAILURE encodes as
        // 1, 1.
        return new byte[] { (byte) tamperStatus.ordinal(), (byte) powerStatus.ordinal() };
    }
}
