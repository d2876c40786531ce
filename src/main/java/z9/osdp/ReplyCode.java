/*
 * Maps each reply the PD sends to its OSDP reply code byte, held in the field code.
 */
package z9.osdp;

/**
 * The OSDP replies the PD sends.
 */
public enum ReplyCode
{
    ACK(0x40),
    NAK(0x41),
    PDID(0x45),
    PDCAP(0x46),
    LSTATR(0x48),
    ISTATR(0x49),
    RAW(0x50),
    KPD(0x53),
    CCRYPT(0x76),
    RMAC_I(0x78);

    final int code;

    ReplyCode(int code)
    {
        this.code = code;
    }
}
