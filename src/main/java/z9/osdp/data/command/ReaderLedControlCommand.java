package z9.osdp.data.command;

import z9.osdp.OSDPMessageException;

/**
 * osdp_LED: one or more 14-byte records, each reader number, LED number, temporary control code,
 * on time, off time, on color, off color, timer (LSB first), then permanent control code, on
 * time, off time, on color, off color. Times are in units of 100 ms.
 */
public class ReaderLedControlCommand
{
    private static final int RECORD_LENGTH = 14;

    public final Element[] elements;

    public ReaderLedControlCommand(byte[] data) throws OSDPMessageException
    {
        if (data.length == 0 || data.length % RECORD_LENGTH != 0)
        {
            throw new OSDPMessageException("LED command length " + data.length, 2);
        }
        elements = new Element[data.length / RECORD_LENGTH];
        for (int i = 0; i < elements.length; i++)
        {
            elements[i] = new Element(data, i * RECORD_LENGTH);
        }
    }

    public static class Element
    {
        /**
         * Null unless the record sets a temporary state (control code 2); a NOP or a cancel of
         * the temporary state leaves it null.
         */
        public final Settings temporarySettings;
        /**
         * Null unless the record sets the permanent state (control code 1).
         */
        public final Settings permanentSettings;

        Element(byte[] d, int o) throws OSDPMessageException
        {
            temporarySettings = d[o + 2] == 2 ? new Settings(d, o + 3) : null;
            permanentSettings = d[o + 9] == 1 ? new Settings(d, o + 10) : null;
        }
    }

    public static class Settings
    {
        public final int onTime;
        public final int offTime;
        public final LedColor onColor;

        Settings(byte[] d, int o) throws OSDPMessageException
        {
            onTime = d[o] & 0xff;
            offTime = d[o + 1] & 0xff;
            onColor = LedColor.fromCode(d[o + 2] & 0xff);
        }
    }
}
