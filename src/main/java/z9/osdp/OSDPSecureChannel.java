package z9.osdp;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One OSDP secure channel session (AES-128) keyed from the default install key SCBK-D. Both sides
 * compute the same values, so the PD keeps the MAC chain of commands and replies here.
 */
final class OSDPSecureChannel
{
    private static final byte[] SCBK_D = {
            0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F };

    private final byte[] rndA;
    private final byte[] rndB;
    private final Key sEnc;
    private final Key sMac1;
    private final Key sMac2;
    /**
     * The MAC of the last command and of the last reply. Each message's MAC is chained from the
     * other side's last one; the reply chain starts with R-MAC-I.
     */
    private byte[] cMac;
    private byte[] rMac;
    /**
     * Set once the server cryptogram checked out; cleared by a bad MAC or bad encrypted data.
     */
    boolean active;

    /**
     * @param rndA the CP's random number from osdp_CHLNG
     * @param rndB the PD's random number sent in osdp_CCRYPT
     */
    OSDPSecureChannel(byte[] rndA, byte[] rndB)
    {
        this.rndA = rndA;
        this.rndB = rndB;
        sEnc = sessionKey(0x82);
        sMac1 = sessionKey(0x01);
        sMac2 = sessionKey(0x02);
    }

    private Key sessionKey(int type)
    {
        byte[] b = new byte[16];
        b[0] = 0x01;
        b[1] = (byte) type;
        System.arraycopy(rndA, 0, b, 2, 6);
        return new SecretKeySpec(aes(new SecretKeySpec(SCBK_D, "AES"), null, b, true), "AES");
    }

    /**
     * AES-128 without padding: ECB when iv is null, else CBC.
     */
    private static byte[] aes(Key key, byte[] iv, byte[] data, boolean encrypt)
    {
        try
        {
            Cipher c = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, iv == null ? null : new IvParameterSpec(iv));
            return c.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * The PD's cryptogram, sent in osdp_CCRYPT: S-ENC over RND.A then RND.B.
     */
    byte[] clientCryptogram()
    {
        return aes(sEnc, null, concat(rndA, rndB), true);
    }

    /**
     * The CP's cryptogram, sent in osdp_SCRYPT: S-ENC over RND.B then RND.A.
     */
    byte[] serverCryptogram()
    {
        return aes(sEnc, null, concat(rndB, rndA), true);
    }

    /**
     * Opens the session if the CP's server cryptogram is the expected one.
     *
     * @return R-MAC-I (S-MAC1, then S-MAC2 over the server cryptogram), or null on a mismatch
     */
    byte[] start(byte[] serverCryptogram)
    {
        if (!MessageDigest.isEqual(serverCryptogram, serverCryptogram()))
        {
            return null;
        }
        rMac = aes(sMac2, null, aes(sMac1, null, serverCryptogram, true), true);
        active = true;
        return rMac.clone();
    }

    /**
     * The MAC of the first len bytes of a message, padded with 0x80 and zeros to whole blocks when
     * needed: AES-CBC with S-MAC1 over all blocks but the last and S-MAC2 over the last, starting
     * from the other side's last MAC. It is kept to chain the next message.
     */
    byte[] mac(boolean command, byte[] message, int len)
    {
        int padded = (len + 15) / 16 * 16;
        byte[] b = new byte[padded];
        System.arraycopy(message, 0, b, 0, len);
        if (padded > len)
        {
            b[len] = (byte) 0x80;
        }
        byte[] iv = command ? rMac : cMac;
        if (padded > 16)
        {
            byte[] e = aes(sMac1, iv, Arrays.copyOf(b, padded - 16), true);
            iv = Arrays.copyOfRange(e, e.length - 16, e.length);
        }
        byte[] mac = aes(sMac2, iv, Arrays.copyOfRange(b, padded - 16, padded), true);
        if (command)
        {
            cMac = mac;
        }
        else
        {
            rMac = mac;
        }
        return mac;
    }

    /**
     * The IV for message data: the complement of the other side's last MAC.
     */
    private byte[] dataIv(boolean command)
    {
        byte[] iv = (command ? rMac : cMac).clone();
        for (int i = 0; i < iv.length; i++)
        {
            iv[i] = (byte) ~iv[i];
        }
        return iv;
    }

    /**
     * Encrypts message data with S-ENC after padding it with 0x80 and zeros to whole blocks.
     */
    byte[] encrypt(boolean command, byte[] data)
    {
        byte[] b = Arrays.copyOf(data, (data.length + 16) / 16 * 16);
        b[data.length] = (byte) 0x80;
        return aes(sEnc, dataIv(command), b, true);
    }

    byte[] decrypt(boolean command, byte[] data) throws OSDPMessageException
    {
        if (data.length % 16 == 0 && data.length > 0)
        {
            byte[] b = aes(sEnc, dataIv(command), data, false);
            int n = b.length - 1;
            while (n > 0 && b[n] == 0)
            {
                n--;
            }
            if (b[n] == (byte) 0x80)
            {
                return Arrays.copyOf(b, n);
            }
        }
        active = false;
        // NAK 0x06: secure channel condition not met.
        throw new OSDPMessageException("Bad encrypted data", 6);
    }
}
