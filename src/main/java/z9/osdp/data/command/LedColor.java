package z9.osdp.data.command;

import z9.osdp.OSDPMessageException;

/**
 * Declared in code order: the ordinal is the color byte of osdp_LED.
 */
public enum LedColor
{
    BLACK,
    RED,
    GREEN,
    AMBER,
    BLUE,
    MAGENTA,
    CYAN,
    WHITE;

    static LedColor fromCode(int code) throws OSDPMessageException
    {
        if (code >= values().length)
        {
            // NAK 0x09: unable to process the command record.
            throw new OSDPMessageException("Unknown LED color " + code, 9);
        }
        return values()[code];
    }
}
