/*
 * Helpers that accept null: equality where either side may be null, and a check for null or
 * whitespace-only text.
 */
package z9.util;

import java.util.Objects;

public final class NullSafe {

	private NullSafe() {
	}

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean isNullOrBlank(String s) {
		return s == null || s.isBlank();
	}
}
