package z9.osdp;

/**
 * A frame or command the PD cannot accept. A non-zero NAK code is the OSDP error code the PD
 * answers with; zero means the frame is dropped without a reply.
 */
public class OSDPMessageException extends Exception
{
    final int nakCode;

    public OSDPMessageException(String message, int nakCode)
    {
        super(message);
        this.nakCode = nakCode;
    }
}
