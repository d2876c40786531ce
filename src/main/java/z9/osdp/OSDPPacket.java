package z9.osdp;

/**
 * One OSDP message: a command the PD received or a reply it sends.
 */
public class OSDPPacket
{
    static final byte SOM = 0x53;

    public final byte addr;
    public final Control ctrl;
    /**
     * Set on commands, null on replies.
     */
    public final CommandCode commandCode;
    /**
     * Set on replies, null on commands.
     */
    final ReplyCode replyCode;
    /**
     * A command's data, decoded for LED, BUZ and TEXT and raw bytes otherwise; a reply's
     * {@link Data}.
     */
    public final Object data;

    public OSDPPacket(byte addr, Control ctrl, ReplyCode replyCode, Data data)
    {
        this.addr = addr;
        this.ctrl = ctrl;
        this.commandCode = null;
        this.replyCode = replyCode;
        this.data = data;
    }

    OSDPPacket(byte addr, Control ctrl, CommandCode commandCode, Object data)
    {
        this.addr = addr;
        this.ctrl = ctrl;
        this.commandCode = commandCode;
        this.replyCode = null;
        this.data = data;
    }

    /**
     * Reply data that can be sent.
     */
    public interface Data
    {
        byte[] encode();
    }

    /**
     * The control byte: sequence number (bits 0-1), CRC-16 rather than checksum (bit 2) and
     * security control block present (bit 3).
     */
    public static class Control
    {
        public int sqn;
        boolean crc;
        boolean scb;

        public Control(byte ctrl)
        {
            sqn = ctrl & 3;
            crc = (ctrl & 4) != 0;
            scb = (ctrl & 8) != 0;
        }
    }

    /**
     * Builds a frame: SOM, address, length (LSB first), control, security block, code and data,
     * then the MAC when a session is given, then the CRC-16 or the checksum. With a session the
     * security block is SCS_15/16 for no data, else SCS_17/18 with the data encrypted.
     */
    static byte[] frame(int addr, int sqn, boolean crc, byte[] scb, int code, byte[] data, OSDPSecureChannel sc, boolean command)
    {
        if (sc != null)
        {
            scb = new byte[] { 2, (byte) ((command ? 0x15 : 0x16) + (data.length > 0 ? 2 : 0)) };
            data = data.length > 0 ? sc.encrypt(command, data) : data;
        }
        int n = 6 + (scb == null ? 0 : scb.length) + data.length;
        int len = n + (sc != null ? 4 : 0) + (crc ? 2 : 1);
        byte[] f = new byte[len];
        f[0] = SOM;
        f[1] = (byte) addr;
        f[2] = (byte) len;
        f[3] = (byte) (len >> 8);
        f[4] = (byte) (sqn | (crc ? 4 : 0) | (scb != null ? 8 : 0));
        int pos = 5;
        if (scb != null)
        {
            System.arraycopy(scb, 0, f, pos, scb.length);
            pos += scb.length;
        }
        f[pos] = (byte) code;
        System.arraycopy(data, 0, f, pos + 1, data.length);
        if (sc != null)
        {
            System.arraycopy(sc.mac(command, f, n), 0, f, n, 4);
            n += 4;
        }
        if (crc)
        {
            int c = crc16(f, n);
            f[n] = (byte) c;
            f[n + 1] = (byte) (c >> 8);
        }
        else
        {
            f[n] = checksum(f, n);
        }
        return f;
    }

    /**
     * CRC-16/AUG-CCITT (polynomial 0x1021, initial value 0x1D0F) as OSDP uses it.
     */
    static int crc16(byte[] b, int len)
    {
        int crc = 0x1D0F;
        for (int i = 0; i < len; i++)
        {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++)
            {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * The two's complement of the byte sum, so that all bytes with the checksum add up to zero.
     */
    static byte checksum(byte[] b, int len)
    {
        int sum = 0;
        for (int i = 0; i < len; i++)
        {
            sum += b[i];
        }
        return (byte) -sum;
    }
}
