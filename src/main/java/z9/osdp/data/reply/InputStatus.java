package z9.osdp.data.reply;

/**
 * Declared in code order: the ordinal is the byte osdp_ISTATR carries.
 */
public enum InputStatus
{
    INACTIVE,
    ACTIVE
}
