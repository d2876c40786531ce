package z9.osdp.data.reply;

import z9.osdp.OSDPPacket;

/**
 * osdp_RAW: reader number, format code, bit count (LSB first), then the card data bits packed
 * from the most significant bit of the first byte.
 */
public class CardDataReport_RawBitArray implements OSDPPacket.Data
{
    private final byte readerNumber;
    private final CardDataReportFormatCode formatCode;
    private final short bitCount;
    private final byte[] data;

    public CardDataReport_RawBitArray(byte readerNumber, CardDataReportFormatCode formatCode, short bitCount, byte[] data)
    {
        this.readerNumber = readerNumber;
        this.formatCode = formatCode;
        this.bitCount = bitCount;
        this.data = data;
    }

    @Override
    public byte[] encode()
    {
        byte[] b = new byte[4 + data.length];
        b[0] = readerNumber;
        b[1] = (byte) formatCode.ordinal();
        b[2] = (byte) bitCount;
        b[3] = (byte) (bitCount >> 8);
        System.arraycopy(data, 0, b, 4, data.length);
        return b;
    }
}
