package z9.osdp.data.reply;

/**
 * Declared in code order: the ordinal is the format code osdp_RAW carries.
 */
public enum CardDataReportFormatCode
{
    NOT_SPECIFIED,
    WIEGAND
}
