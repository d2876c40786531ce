package z9.osdp.data.command;

import java.nio.charset.StandardCharsets;

import z9.osdp.OSDPMessageException;

/**
 * osdp_TEXT: reader number, text command (1/2 permanent, 3/4 temporary; the even ones wrap),
 * temporary text time in seconds, row, column, text length, then the ASCII text.
 */
public class ReaderTextOutputCommand
{
    public final String string;

    public ReaderTextOutputCommand(byte[] data) throws OSDPMessageException
    {
        if (data.length < 6 || data.length != 6 + (data[5] & 0xff))
        {
            throw new OSDPMessageException("TEXT command length " + data.length, 2);
        }
        string = new String(data, 6, data.length - 6, StandardCharsets.US_ASCII);
    }
}
