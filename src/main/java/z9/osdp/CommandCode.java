package z9.osdp;

/**
 * The OSDP commands the PD handles; any other command code is answered with a NAK.
 */
public enum CommandCode
{
    POLL(0x60),
    ID(0x61),
    CAP(0x62),
    LSTAT(0x64),
    ISTAT(0x65),
    OUT(0x68),
    LED(0x69),
    BUZ(0x6A),
    TEXT(0x6B),
    CHLNG(0x76),
    SCRYPT(0x77);

    final int code;

    CommandCode(int code)
    {
        this.code = code;
    }

    /**
     * @return the command with this code, or null for one the PD does not handle
     */
    static CommandCode fromCode(int code)
    {
        for (CommandCode c : values())
        {
            if (c.code == code)
            {
                return c;
            }
        }
        return null;
    }
}
