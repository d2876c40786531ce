package z9.osdp.data.reply;

import z9.osdp.OSDPPacket;

/**
 * osdp_PDID: vendor code (3 bytes), model number, version, serial number (4 bytes, LSB first) and
 * firmware major, minor and build.
 */
public class DeviceIdentificationReport implements OSDPPacket.Data
{
    private final byte[] bytes;

    /**
     * All fields zero.
     */
    public DeviceIdentificationReport()
    {
        bytes = new byte[12];
    }

    public DeviceIdentificationReport(byte vendorCode1, byte vendorCode2, byte vendorCode3, byte modelNumber, byte version,
            int serialNumber, byte firmwareMajor, byte firmwareMinor, byte firmwareBuild)
    {
        bytes = new byte[] { vendorCode1, vendorCode2, vendorCode3, modelNumber, version,
                (byte) serialNumber, (byte) (serialNumber >> 8), (byte) (serialNumber >> 16), (byte) (serialNumber >> 24),
                firmwareMajor, firmwareMinor, firmwareBuild };
    }

    @Override
    public byte[] encode()
    {
        return bytes.clone();
    }
}
