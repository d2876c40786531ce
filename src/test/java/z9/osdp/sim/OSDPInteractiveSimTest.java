/*
 * Connects to an OSDPInteractiveSim as a control panel and checks its replies to poll,
 * identification, capabilities, card read, LED, buzzer and output commands, and that these
 * commands update the sim's model. A second test runs the model's setters on two threads, with an
 * observer that reads the model mid-change, and requires both threads to finish. Frames here end
 * in a one-byte checksum, not a CRC.
 */
package z9.osdp.sim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import z9.osdp.data.command.LedColor;

class OSDPInteractiveSimTest
{
    @Test
    void controlPanelIsAnsweredAndItsCommandsShowInTheModel() throws Exception
    {
        int osdpPort = freePort();
        OSDPInteractiveSim sim = new OSDPInteractiveSim(osdpPort, freePort());
        sim.setIdentification(0x01020304, (byte) 1, (byte) 2, (byte) 3);
        sim.start();
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), osdpPort))
        {
            s.setSoTimeout(5000);
            // Sequence numbers run 1, 2, 3 and round again, so no two consecutive commands share
            // one.
            assertArrayEquals(bytes(0x40), send(s, 1, 0x60));
            // The identification reply shows 0x01020304 least significant byte first, as 4, 3, 2,
            // 1, followed by 1, 2, 3.
            assertArrayEquals(bytes(0x45, 0, 0, 0, 0, 0, 4, 3, 2, 1, 1, 2, 3), send(s, 2, 0x61, 0));
            byte[] cap = send(s, 3, 0x62, 0);
            // Skips the reply code and compares the rest with the encoded default capabilities.
            assertArrayEquals(OSDPSimDeviceProfile.defaultReader().buildCapabilitiesReport().encode(), Arrays.copyOfRange(cap, 1, cap.length));

            sim.queueCardRead(26, bytes(0x12, 0x34, 0x56, 0x40));
            // The queued read arrives on the next poll, with the bit count 26 as the two bytes 26,
            // 0 ahead of the four data bytes. The following poll gets a plain 0x40, so the read is
            // delivered only once.
            assertArrayEquals(bytes(0x50, 0, 1, 26, 0, 0x12, 0x34, 0x56, 0x40), send(s, 1, 0x60));
            assertArrayEquals(bytes(0x40), send(s, 2, 0x60));

            // Permanent state: red, 30 on and 0 off (steady), then 5 on and 5 off (blinking).
            assertArrayEquals(bytes(0x40), send(s, 3, 0x69, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 30, 0, 1, 0));
            assertEquals(LedColor.RED, sim.getModel().getLedColor());
            assertFalse(sim.getModel().isLedBlinking());
            // Only the on and off times differ from the previous command: 5 and 5 instead of 30
            // and 0.
            assertArrayEquals(bytes(0x40), send(s, 1, 0x69, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 5, 5, 1, 0));
            assertTrue(sim.getModel().isLedBlinking());

            // Tone 1 is off, whatever the on time.
            assertArrayEquals(bytes(0x40), send(s, 2, 0x6A, 0, 1, 5, 0, 1));
            assertFalse(sim.getModel().isBuzzerOn());

            // Output 0 on for good, with a NOP record beside it; a record of bad length is refused.
            assertArrayEquals(bytes(0x40), send(s, 3, 0x68, 0, 2, 0, 0, 0, 0, 0, 0));
            assertTrue(sim.getModel().getOutput(0));
            assertArrayEquals(bytes(0x41, 2), send(s, 1, 0x68, 0, 1, 0));

            assertArrayEquals(bytes(0x41, 3), send(s, 2, 0x7E));
        }
        finally
        {
            sim.stop();
        }
    }

    @Test
    void observerReadingTheModelWhileTwoThreadsChangeItDoesNotDeadlock() throws Exception
    {
        OSDPSimModel model = new OSDPSimModel();
        Thread led = new Thread(() -> model.setLedState(LedColor.GREEN, false));
        Thread connect = new Thread(() -> model.setConnected(true));
        // The observer of setConnected reads the model only once setLedState is blocked on a lock.
        model.addObserver(m -> {
            if (Thread.currentThread() == connect)
            {
                led.start();
                // Spins until led waits on a monitor, so the model read below overlaps that lock
                // contention.
                while (led.getState() != Thread.State.BLOCKED)
                {
                    Thread.onSpinWait();
                }
                m.getLedColor();
            }
        });
        // Daemon threads keep a deadlock from holding the JVM open. The joins give each thread up
        // to 5 s, and a thread still alive after that fails the test.
        led.setDaemon(true);
        connect.setDaemon(true);
        connect.start();
        connect.join(5000);
        led.join(5000);
        assertFalse(connect.isAlive() || led.isAlive());
        assertEquals(LedColor.GREEN, model.getLedColor());
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Sends a command to address 0 framed with a checksum and returns the reply's code and data.
     */
    private static byte[] send(Socket s, int sqn, int code, int... data) throws IOException
    {
        // Seven framing bytes: start 0x53, address 0, the length in byte 2 only, a control byte,
        // the code and a closing checksum. Frames must therefore stay under 256 bytes.
        byte[] f = new byte[7 + data.length];
        f[0] = 0x53;
        f[2] = (byte) f.length;
        f[4] = (byte) sqn;
        f[5] = (byte) code;
        for (int i = 0; i < data.length; i++)
        {
            f[6 + i] = (byte) data[i];
        }
        // The checksum is minus the sum of all earlier bytes, so the whole frame sums to 0 mod
        // 256. For example, the poll 53 00 07 00 01 60 sums to 0xBB and takes 0x45.
        f[f.length - 1] = (byte) -sum(f, f.length - 1);
        s.getOutputStream().write(f);

        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] r = new byte[4];
        in.readFully(r);
        r = Arrays.copyOf(r, (r[2] & 0xff) | (r[3] & 0xff) << 8);
        in.readFully(r, 4, r.length - 4);
        assertEquals((byte) 0x80, r[1]);
        // The whole control byte must equal the sequence number, with no other bits set.
        assertEquals(sqn, r[4]);
        assertEquals(0, (byte) sum(r, r.length));
        // Drops the five header bytes and the checksum, leaving the code and the data.
        return Arrays.copyOfRange(r, 5, r.length - 1);
    }

    private static int sum(byte[] b, int len)
    {
        int sum = 0;
        for (int i = 0; i < len; i++)
        {
            // Bytes add as signed values, and callers use only the low eight bits of the total.
            sum += b[i];
        }
        return sum;
    }
}
