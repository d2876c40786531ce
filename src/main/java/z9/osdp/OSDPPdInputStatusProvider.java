package z9.osdp;

import java.util.List;

import z9.osdp.data.reply.InputStatus;

/**
 * Answers osdp_ISTAT.
 */
public interface OSDPPdInputStatusProvider
{
    /**
     * @return one status per input, in input order
     */
    List<InputStatus> getInputStatuses();
}
