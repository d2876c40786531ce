package z9.osdp;

/**
 * Called on the PD thread for everything it receives on its addresses.
 */
public interface OSDPPdThreadObserver
{
    /**
     * A command was accepted. Runs before the reply is built, so a POLL may be answered with a
     * packet queued here through {@link OSDPPdThread#queueOutgoingPacket}.
     */
    void onPacket(byte addr, OSDPPacket p);

    /**
     * A frame or command was refused (bad check, length, MAC or data).
     */
    void onPacketException(byte addr, OSDPMessageException e);

    /**
     * The connection failed. The thread ends afterwards.
     */
    void onException(byte addr, Exception e);

    /**
     * The stream's read timed out. Returning false ends the thread.
     */
    boolean onReadTimeout(byte addr);
}
