package z9.osdp.data.command;

import z9.osdp.OSDPMessageException;

/**
 * osdp_BUZ: reader number, tone code (0 or 1 off, 2 default tone), on time and off time in units
 * of 100 ms, and the number of cycles (0 repeats until the next command).
 */
public class ReaderBuzzerControlCommand
{
    public final int toneCode;
    public final int onTime;

    public ReaderBuzzerControlCommand(byte[] data) throws OSDPMessageException
    {
        if (data.length != 5)
        {
            throw new OSDPMessageException("BUZ command length " + data.length, 2);
        }
        toneCode = data[1] & 0xff;
        onTime = data[2] & 0xff;
    }
}
