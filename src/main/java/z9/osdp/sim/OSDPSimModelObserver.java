package z9.osdp.sim;

/**
 * Told of every change to an {@link OSDPSimModel}, on the thread that made it.
 */
public interface OSDPSimModelObserver {
    void onModelChanged(OSDPSimModel model);
}
