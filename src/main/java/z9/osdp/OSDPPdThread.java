/*
 * Plays the PD side of OSDP on a byte stream. run reads frames; handleFrame checks the address,
 * length, check bytes, repeated sequence numbers and the security block; handleCommand builds the
 * answer; reply frames it, records it per address and writes it. PdState keeps the last sequence
 * number and reply, for resending, and the secure channel session that CHLNG creates and SCRYPT
 * opens. Other threads may queue POLL replies and call terminate. The providers and the
 * identification report are plain fields read on this thread, so setting them before start makes
 * them visible to it.
 */
package z9.osdp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.osdp.data.command.OutputControlCommand;
import z9.osdp.data.command.ReaderBuzzerControlCommand;
import z9.osdp.data.command.ReaderLedControlCommand;
import z9.osdp.data.command.ReaderTextOutputCommand;
import z9.osdp.data.reply.DeviceIdentificationReport;
import z9.osdp.data.reply.InputStatusReport;
import z9.osdp.data.reply.LocalStatusReport;
import z9.util.Bytes;

/**
 * An OSDP peripheral device (PD) answering a control panel (CP) on a pair of streams, for the
 * given addresses. Each command is answered with one reply carrying the command's sequence
 * number; the thread ends when the stream closes or on {@link #terminate()}.
 */
public class OSDPPdThread extends Thread
{
    private static final Logger logger = LogManager.getLogger(OSDPPdThread.class);

    /**
     * readByte and readFully throw EOFException at the end of the stream, which run treats as a
     * normal end.
     */
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * The first entry labels the observer calls made from run, whatever address the failing frame
     * had.
     */
    private final List<Byte> addrs;
    private final OSDPPdThreadObserver observer;
    /**
     * Filled by any thread through queueOutgoingPacket and drained one packet per POLL on this
     * thread, which is why it is a concurrent queue.
     */
    private final Queue<OSDPPacket> outgoing = new ConcurrentLinkedQueue<>();
    /**
     * Used on this thread only.
     */
    private final Map<Byte, PdState> states = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private OSDPPdStatusProvider statusProvider;
    private OSDPPdCapabilitiesProvider capabilitiesProvider;
    private OSDPPdInputStatusProvider inputStatusProvider;
    /**
     * A CHLNG copies bytes 0-3 and 5-8 of this report's encoding, so that encoding needs at least
     * 9 bytes.
     */
    private DeviceIdentificationReport identificationReport = new DeviceIdentificationReport();
    /**
     * Written by terminate on another thread; volatile so that the loop and the exception handler
     * see it.
     */
    private volatile boolean terminated;

    /**
     * What the PD keeps per address: the last reply, for a CP that repeats its sequence number,
     * and the secure channel session.
     */
    private static class PdState
    {
        int lastSqn = -1;
        byte[] lastReply;
        OSDPSecureChannel sc;
    }

    public OSDPPdThread(ThreadGroup group, String name, InputStream in, OutputStream out, List<Byte> addrs, OSDPPdThreadObserver observer)
    {
        super(group, name);
        this.in = new DataInputStream(in);
        this.out = out;
        this.addrs = addrs;
        this.observer = observer;
    }

    public void setStatusProvider(OSDPPdStatusProvider statusProvider)
    {
        this.statusProvider = statusProvider;
    }

    public void setCapabilitiesProvider(OSDPPdCapabilitiesProvider capabilitiesProvider)
    {
        this.capabilitiesProvider = capabilitiesProvider;
    }

    public void setInputStatusProvider(OSDPPdInputStatusProvider inputStatusProvider)
    {
        this.inputStatusProvider = inputStatusProvider;
    }

    public void setIdentificationReport(DeviceIdentificationReport identificationReport)
    {
        this.identificationReport = identificationReport;
    }

    /**
     * Queues a reply for the next POLL (sent instead of an ACK). The packet's own address and
     * sequence number are replaced by the poll's.
     */
    public void queueOutgoingPacket(OSDPPacket p)
    {
        outgoing.add(p);
    }

    /**
     * Ends the thread: closing the input stream wakes a blocked read.
     */
    public void terminate()
    {
        // The flag is set before closing, so when the close makes the blocked read fail, run sees
        // the flag and does not report that failure.
        terminated = true;
        interrupt();
        try
        {
            in.close();
        }
        catch (IOException e)
        {
            logger.debug("Error closing OSDP input", e);
        }
    }

    @Override
    public void run()
    {
        // addrs must not be empty: this read happens before the try, so an empty list ends the
        // thread with an uncaught exception.
        byte addr = addrs.get(0);
        try
        {
            while (!terminated)
            {
                byte[] f;
                try
                {
                    f = readFrame();
                }
                catch (SocketTimeoutException e)
                {
                    // A false answer from the observer ends the thread; bytes of a frame read
                    // before the timeout are lost, and the next read resynchronises on a SOM byte.
                    if (!observer.onReadTimeout(addr))
                    {
                        break;
                    }
                    continue;
                }
                logger.debug("RX {}", (Supplier<String>) () -> Bytes.toHexString(f));
                handleFrame(f);
            }
        }
        catch (EOFException e)
        {
            logger.debug("OSDP stream closed");
        }
        catch (IOException | RuntimeException e)
        {
            if (!terminated)
            {
                observer.onException(addr, e);
            }
        }
    }

    /**
     * Reads up to the next SOM (skipping a mark byte or line noise), then as many bytes as the
     * frame's length field gives.
     */
    private byte[] readFrame() throws IOException
    {
        while (in.readByte() != OSDPPacket.SOM)
        {
            // skip
        }
        byte[] head = { OSDPPacket.SOM, in.readByte(), in.readByte(), in.readByte() };
        // The length covers the whole frame and is little-endian: bytes 0x0A 0x00 give 10, so six
        // more bytes follow the four already read.
        int len = (head[2] & 0xff) | (head[3] & 0xff) << 8;
        // Math.max keeps the four header bytes when the length field is below 4; handleFrame then
        // rejects such a frame as too short.
        byte[] f = Arrays.copyOf(head, Math.max(len, head.length));
        in.readFully(f, head.length, f.length - head.length);
        return f;
    }

    private void handleFrame(byte[] f) throws IOException
    {
        byte addr = f[1];
        if (!addrs.contains(addr))
        {
            // Another PD's command, or a reply.
            return;
        }
        // State is created on the first frame for an address and kept for the life of the thread.
        PdState st = states.computeIfAbsent(addr, a -> new PdState());
        // Stays null only for the first too-short error, whose NAK code 0 means reply, which needs
        // ctrl, is never called.
        OSDPPacket.Control ctrl = null;
        // Becomes true only after a MAC check passes, so any earlier NAK goes out unsecured.
        boolean secure = false;
        try
        {
            // Seven bytes is the smallest possible frame: SOM, address, two length bytes, control,
            // command code and a one-byte checksum.
            if (f.length < 7)
            {
                throw new OSDPMessageException("Frame too short", 0);
            }
            ctrl = new OSDPPacket.Control(f[4]);
            // end is the index of the first check byte: in a 10-byte frame with CRC it is 8, and
            // the CRC sits in bytes 8 and 9.
            int end = f.length - (ctrl.crc ? 2 : 1);
            // In checksum mode both sides are signed bytes widened to int, so they compare alike.
            int check = ctrl.crc ? (f[end] & 0xff) | (f[end + 1] & 0xff) << 8 : f[end];
            if (check != (ctrl.crc ? OSDPPacket.crc16(f, end) : OSDPPacket.checksum(f, end)))
            {
                throw new OSDPMessageException(ctrl.crc ? "Bad CRC" : "Bad checksum", 0);
            }
            // Sequence number 0 is never treated as a repeat, so each such command is handled
            // anew. lastReply is set whenever lastSqn is, so it is never null here.
            if (ctrl.sqn != 0 && ctrl.sqn == st.lastSqn)
            {
                // The CP missed the last reply: send it again, without acting on the command twice.
                write(st.lastReply);
                return;
            }
            int pos = 5;
            int scbType = 0;
            if (ctrl.scb)
            {
                // f[5] is the security block's length and f[6] its type; the block 3, 0x12, 0
                // moves pos from 5 to 8, where the code sits.
                scbType = f[6] & 0xff;
                pos += f[5] & 0xff;
            }
            // SCS_15 and SCS_17 frames end with a 4-byte MAC before the check bytes, so the data
            // stops four bytes earlier.
            if (scbType == 0x15 || scbType == 0x17)
            {
                end -= 4;
            }
            if (pos >= end)
            {
                throw new OSDPMessageException("Frame too short", 0);
            }
            if (scbType == 0x15 || scbType == 0x17)
            {
                if (st.sc == null || !st.sc.active)
                {
                    throw new OSDPMessageException("No secure channel", 6);
                }
                secure = true;
                // The MAC covers bytes 0 through end-1; only its first 4 bytes are compared, and
                // the comparison takes constant time.
                if (!MessageDigest.isEqual(Arrays.copyOf(st.sc.mac(true, f, end), 4), Arrays.copyOfRange(f, end, end + 4)))
                {
                    // A bad MAC closes the session, so later secured commands get NAK 6 until a
                    // session is active again.
                    st.sc.active = false;
                    throw new OSDPMessageException("Bad MAC", 6);
                }
            }
            byte[] data = Arrays.copyOfRange(f, pos + 1, end);
            if (scbType == 0x17)
            {
                data = st.sc.decrypt(true, data);
            }
            handleCommand(addr, st, ctrl, secure, f[pos] & 0xff, data);
        }
        catch (OSDPMessageException e)
        {
            observer.onPacketException(addr, e);
            if (e.nakCode != 0)
            {
                // reply records this NAK as lastReply, so a repeat of the same sequence number
                // gets the same NAK again.
                reply(addr, st, ctrl, secure, null, ReplyCode.NAK, new byte[] { (byte) e.nakCode });
            }
        }
    }

    private void handleCommand(byte addr, PdState st, OSDPPacket.Control ctrl, boolean secure, int code, byte[] data)
            throws OSDPMessageException, IOException
    {
        CommandCode cc = CommandCode.fromCode(code);
        if (cc == null)
        {
            throw new OSDPMessageException(String.format("Unknown command 0x%02x", code), 3);
        }
        // The decoded form goes only to the observer; replies never use it.
        Object decoded = cc == CommandCode.LED ? new ReaderLedControlCommand(data)
                : cc == CommandCode.BUZ ? new ReaderBuzzerControlCommand(data)
                : cc == CommandCode.TEXT ? new ReaderTextOutputCommand(data)
                : cc == CommandCode.OUT ? new OutputControlCommand(data) : data;
        byte[] replyData = null;
        byte[] scb = null;
        if (cc == CommandCode.CHLNG)
        {
            // rndA must be exactly 8 bytes long; any other length gets NAK 2.
            if (data.length != 8)
            {
                throw new OSDPMessageException("CHLNG length " + data.length, 2);
            }
            byte[] rndB = new byte[8];
            random.nextBytes(rndB);
            // Replaces any session already at this address, even an active one.
            st.sc = new OSDPSecureChannel(data, rndB);
            // cUID: vendor code, model number and serial number from the PDID.
            byte[] id = identificationReport.encode();
            // The reply is 32 bytes: cUID in bytes 0-7, rndB in 8-15 and the client cryptogram in
            // 16-31.
            replyData = new byte[32];
            System.arraycopy(id, 0, replyData, 0, 4);
            System.arraycopy(id, 5, replyData, 4, 4);
            System.arraycopy(rndB, 0, replyData, 8, 8);
            System.arraycopy(st.sc.clientCryptogram(), 0, replyData, 16, 16);
            // SCS_12; key 0 is SCBK-D.
            scb = new byte[] { 3, 0x12, 0 };
        }
        else if (cc == CommandCode.SCRYPT)
        {
            // Without an earlier CHLNG, or when start returns null, the answer is NAK 6.
            replyData = st.sc == null ? null : st.sc.start(data);
            if (replyData == null)
            {
                throw new OSDPMessageException("Server cryptogram mismatch", 6);
            }
            // SCS_14; 1 tells the CP its cryptogram was accepted.
            scb = new byte[] { 3, 0x14, 1 };
        }

        // Only commands that passed every check reach this point, so repeats and NAK'd frames are
        // never reported as packets.
        observer.onPacket(addr, new OSDPPacket(addr, ctrl, cc, decoded));

        ReplyCode rc = ReplyCode.ACK;
        OSDPPacket.Data rd = null;
        switch (cc)
        {
            case POLL:
                // Each POLL takes at most one queued packet, oldest first. The packet must be
                // built with the reply constructor, because its replyCode and Data are used as
                // they are.
                OSDPPacket event = outgoing.poll();
                if (event != null)
                {
                    rc = event.replyCode;
                    rd = (OSDPPacket.Data) event.data;
                }
                break;
            case ID:
                rc = ReplyCode.PDID;
                rd = identificationReport;
                break;
            case CAP:
                rc = ReplyCode.PDCAP;
                // Each provider must be set before its command arrives; a null one throws a
                // NullPointerException that ends the thread through run's handler.
                rd = capabilitiesProvider.getCapabilities();
                break;
            case LSTAT:
                rc = ReplyCode.LSTATR;
                rd = new LocalStatusReport(statusProvider.getTamperStatus(), statusProvider.getPowerStatus());
                break;
            case ISTAT:
                rc = ReplyCode.ISTATR;
                rd = new InputStatusReport(inputStatusProvider.getInputStatuses());
                break;
            case CHLNG:
                rc = ReplyCode.CCRYPT;
                break;
            case SCRYPT:
                rc = ReplyCode.RMAC_I;
                break;
            default:
                // LED, BUZ, TEXT and OUT are acknowledged.
                break;
        }
        reply(addr, st, ctrl, secure, scb, rc, rd != null ? rd.encode() : replyData);
    }

    /**
     * Sends a reply with the command's sequence number and check type, MAC'd when the command
     * came in an open secure channel.
     */
    private void reply(byte addr, PdState st, OSDPPacket.Control ctrl, boolean secure, byte[] scb, ReplyCode rc, byte[] data)
            throws IOException
    {
        // addr | 0x80 marks the frame as a reply; frame reads data.length, so null data becomes an
        // empty array.
        byte[] f = OSDPPacket.frame(addr | 0x80, ctrl.sqn, ctrl.crc, scb, rc.code, data != null ? data : new byte[0],
                secure && st.sc.active ? st.sc : null, false);
        st.lastSqn = ctrl.sqn;
        st.lastReply = f;
        write(f);
    }

    private void write(byte[] f) throws IOException
    {
        logger.debug("TX {}", (Supplier<String>) () -> Bytes.toHexString(f));
        out.write(f);
        out.flush();
    }
}
