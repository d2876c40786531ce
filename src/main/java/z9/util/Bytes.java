/*
 * Converts between byte arrays and hex text, two digits per byte, high nibble first.
 */
package z9.util;

public final class Bytes {

	private Bytes() {
	}

	/** Lower-case hex, two digits per byte. */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift drops sign extension: byte 0xA5 (-91) shifts to -6, and &
			// 0xf gives 10, written "a".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** The reverse of toHexString; either case is accepted. */
	public static byte[] fromHexString(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			// Character.digit returns -1 for a non-hex character, so "0g" is refused rather than
			// read as a byte.
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not hex: " + hex);
			}
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}
}
