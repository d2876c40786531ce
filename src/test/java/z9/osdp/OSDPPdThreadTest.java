/*
 * Drives an OSDPPdThread over a loopback socket pair, with the test playing the control panel on
 * cp. The seen queue records every packet, packet error and exception the thread reports. Tests
 * write commands framed by OSDPPacket.frame, then read whole replies and check their address,
 * sequence number and CRC. They cover a corrupt CRC, a repeated sequence number, and opening a
 * secure channel with MACs. Each test gets a fresh connection and thread, torn down after it.
 */
package z9.osdp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import z9.util.Bytes;

class OSDPPdThreadTest implements OSDPPdThreadObserver
{
    private static final byte[] NONE = new byte[0];

    /**
     * Commands handed to onPacket and exceptions handed to onPacketException.
     */
    private final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
    private Socket cp;
    private OSDPPdThread pd;

    @BeforeEach
    void connect() throws IOException
    {
        // Port 0 picks a free port, and a backlog of 1 allows this one connection. Closing the
        // server afterwards leaves the accepted socket open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            cp = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket s = server.accept();
            pd = new OSDPPdThread(null, "pd", s.getInputStream(), s.getOutputStream(), List.of((byte) 0), this);
        }
        // Bounds every reply read, so a reply that never comes fails the test after 5 s instead of
        // hanging.
        cp.setSoTimeout(5000);
        pd.start();
    }

    @AfterEach
    void close() throws Exception
    {
        // Closing the panel's end gives the thread end of input, and join then waits at most 5 s.
        cp.close();
        pd.join(5000);
    }

    @Override
    public void onPacket(byte addr, OSDPPacket p)
    {
        seen.add(p.commandCode);
    }

    @Override
    public void onPacketException(byte addr, OSDPMessageException e)
    {
        seen.add(e);
    }

    @Override
    public void onException(byte addr, Exception e)
    {
        seen.add(e);
    }

    @Override
    public boolean onReadTimeout(byte addr)
    {
        return true;
    }

    @Test
    void badCrcIsReportedAndNotAnswered() throws Exception
    {
        // The CRC-16/AUG-CCITT check value.
        assertEquals(0xE5CC, OSDPPacket.crc16("123456789".getBytes(), 9));
        byte[] f = OSDPPacket.frame(0, 1, true, null, 0x60, NONE, null, true);
        // Flipping the low bit of the last byte, the CRC's high byte, makes the check fail.
        f[f.length - 1] ^= 1;
        cp.getOutputStream().write(f);
        assertInstanceOf(OSDPMessageException.class, seen.poll(5, TimeUnit.SECONDS));
        // The next reply read is the one to the following command.
        assertEquals(0x40, exchange(2, null, 0x60, NONE, null)[5]);
    }

    @Test
    void repeatedSequenceNumberGetsTheLastReplyAgain() throws Exception
    {
        byte[] first = exchange(1, null, 0x61, new byte[1], null);
        // Sequence number 1 again, with a different command, returns the earlier reply byte for
        // byte. The non-waiting polls below require the observer to hold only the first command by
        // then.
        assertArrayEquals(first, exchange(1, null, 0x60, NONE, null));
        assertEquals(CommandCode.ID, seen.poll());
        assertNull(seen.poll());
        assertEquals(0x40, exchange(2, null, 0x60, NONE, null)[5]);
    }

    @Test
    void secureChannelOpensWithDefaultKeyAndMacsMessages() throws Exception
    {
        // Known answers for RND.A 00..07 and RND.B 08..0f.
        OSDPSecureChannel known = new OSDPSecureChannel(Bytes.fromHexString("0001020304050607"), Bytes.fromHexString("08090a0b0c0d0e0f"));
        assertEquals("e59a2bdc2d92b77c47caac2a74b3d0b0", Bytes.toHexString(known.clientCryptogram()));
        assertEquals("616bb9f81a0ffd628d274539b4d10a86", Bytes.toHexString(known.start(known.serverCryptogram())));

        byte[] rndA = Bytes.fromHexString("1122334455667788");
        // The three bytes passed as scb occupy bytes 5 to 7, so the reply's code sits at index 8.
        byte[] r = exchange(1, new byte[] { 3, 0x11, 0 }, 0x76, rndA, null);
        assertEquals(0x76, r[8]);
        // Reply bytes 17 to 24 are taken as the device's random number, and bytes 25 to 40 as its
        // cryptogram, which must equal the one computed here.
        OSDPSecureChannel sc = new OSDPSecureChannel(rndA, Arrays.copyOfRange(r, 17, 25));
        assertArrayEquals(sc.clientCryptogram(), Arrays.copyOfRange(r, 25, 41));

        r = exchange(2, new byte[] { 3, 0x13, 0 }, 0x77, sc.serverCryptogram(), null);
        assertArrayEquals(new byte[] { 3, 0x14, 1, 0x78 }, Arrays.copyOfRange(r, 5, 9));
        assertArrayEquals(sc.start(sc.serverCryptogram()), Arrays.copyOfRange(r, 9, 25));

        r = exchange(3, null, 0x60, NONE, sc);
        assertArrayEquals(new byte[] { 2, 0x16, 0x40 }, Arrays.copyOfRange(r, 5, 8));
        // The reply's MAC is the first four bytes of sc.mac over the reply's first 8 bytes.
        assertArrayEquals(Arrays.copyOf(sc.mac(false, r, 8), 4), Arrays.copyOfRange(r, 8, 12));
        assertEquals(List.of(CommandCode.CHLNG, CommandCode.SCRYPT, CommandCode.POLL), List.copyOf(seen));

        // A command whose MAC does not chain from that reply is refused and ends the session.
        byte[] f = OSDPPacket.frame(0, 1, true, null, 0x60, NONE, known, true);
        cp.getOutputStream().write(f);
        // Unlike the 0x40 replies above, the reply to this wrongly MACed command carries 0x41 and
        // 6 at bytes 5 and 6.
        assertArrayEquals(new byte[] { 0x41, 6 }, Arrays.copyOfRange(read(), 5, 7));
    }

    private byte[] exchange(int sqn, byte[] scb, int code, byte[] data, OSDPSecureChannel sc) throws IOException
    {
        cp.getOutputStream().write(OSDPPacket.frame(0, sqn, true, scb, code, data, sc, true));
        byte[] r = read();
        // The reply's address byte must be 0x80, and the low two bits of its control byte must
        // echo the sequence number.
        assertEquals((byte) 0x80, r[1]);
        assertEquals(sqn, r[4] & 3);
        // The last two bytes hold the CRC low byte first, and it covers every byte before them.
        assertEquals(OSDPPacket.crc16(r, r.length - 2), (r[r.length - 2] & 0xff) | (r[r.length - 1] & 0xff) << 8);
        return r;
    }

    private byte[] read() throws IOException
    {
        DataInputStream in = new DataInputStream(cp.getInputStream());
        byte[] r = new byte[4];
        in.readFully(r);
        // Bytes 2 and 3 hold the whole frame length low byte first. A length of 8 makes r eight
        // bytes long and keeps the four bytes already read.
        r = Arrays.copyOf(r, (r[2] & 0xff) | (r[3] & 0xff) << 8);
        in.readFully(r, 4, r.length - 4);
        return r;
    }
}
