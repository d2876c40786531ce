package z9.osdp.data.reply;

/**
 * Declared in code order: the ordinal is the byte osdp_LSTATR carries.
 */
public enum LocalTamperStatus
{
    NORMAL,
    TAMPER
}
