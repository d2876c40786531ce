/*
 * Supplies the report that the PD thread encodes as its PDCAP reply.
 */
package z9.osdp;

import z9.osdp.data.reply.DeviceCapabilitiesReport;

/**
 * Answers osdp_CAP.
 */
public interface OSDPPdCapabilitiesProvider
{
    DeviceCapabilitiesReport getCapabilities();
}
