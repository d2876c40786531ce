package z9.osdp.data.command;

import z9.osdp.OSDPMessageException;

/**
 * osdp_OUT: one or more 4-byte records, each output number, control code and timer (LSB first, in
 * units of 100 ms). Control codes 1 and 2 set the permanent state off and on, 3 and 4 do so once a
 * timed state ends, 5 and 6 set a temporary on and off state for the timer's time; 0 is a NOP.
 */
public class OutputControlCommand
{
    private static final int RECORD_LENGTH = 4;

    public final Record[] records;

    public OutputControlCommand(byte[] data) throws OSDPMessageException
    {
        if (data.length == 0 || data.length % RECORD_LENGTH != 0)
        {
            throw new OSDPMessageException("OUT command length " + data.length, 2);
        }
        records = new Record[data.length / RECORD_LENGTH];
        for (int i = 0; i < records.length; i++)
        {
            records[i] = new Record(data, i * RECORD_LENGTH);
        }
    }

    public static class Record
    {
        public final int outputNumber;
        /**
         * The state the record sets, permanent or temporary alike; null for a NOP.
         */
        public final Boolean on;

        Record(byte[] d, int o)
        {
            outputNumber = d[o] & 0xff;
            int code = d[o + 1];
            on = code == 2 || code == 4 || code == 5 ? Boolean.TRUE
                    : code == 1 || code == 3 || code == 6 ? Boolean.FALSE : null;
        }
    }
}
