/*
 * Supplies the tamper and power states that the PD thread combines into one LSTATR reply.
 */
package z9.osdp;

import z9.osdp.data.reply.LocalPowerStatus;
import z9.osdp.data.reply.LocalTamperStatus;

/**
 * Answers osdp_LSTAT.
 */
public interface OSDPPdStatusProvider
{
    LocalTamperStatus getTamperStatus();

    LocalPowerStatus getPowerStatus();
}
