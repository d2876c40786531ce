package z9.osdp.data.reply;

import z9.osdp.OSDPPacket;

/**
 * osdp_KEYPAD: reader number, digit count, then one byte per key. Digits and function keys are
 * sent as their ASCII characters, '*' as DELETE (0x7F) and '#' as carriage return (0x0D).
 */
public class KeypadDataReport implements OSDPPacket.Data
{
    private final byte readerNumber;
    private final String keys;

    public KeypadDataReport(byte readerNumber, String keys)
    {
        this.readerNumber = readerNumber;
        this.keys = keys;
    }

    @Override
    public byte[] encode()
    {
        byte[] b = new byte[2 + keys.length()];
        b[0] = readerNumber;
        b[1] = (byte) keys.length();
        for (int i = 0; i < keys.length(); i++)
        {
            char c = keys.charAt(i);
            b[2 + i] = (byte) (c == '*' ? 0x7F : c == '#' ? 0x0D : c);
        }
        return b;
    }
}
