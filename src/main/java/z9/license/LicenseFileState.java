package z9.license;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import z9.license.exceptions.RenewalExpiredException;
import z9.license.exceptions.SignatureMissingException;
import z9.license.exceptions.SignatureVerificationException;
import z9.license.exceptions.TrialExpiredException;
import z9.license.exceptions.UnlicensedBrandException;
import z9.license.exceptions.UnlicensedNodeIdException;
import z9.license.exceptions.UnlicensedSystemFingerprintException;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Captures the verification state of a single .license file so that main and
 * supplementary licenses can be reported as independent entries. One instance
 * is produced per file during {@link LicenseSingleton#INITIALIZE}.
 *
 * <p>
 * {@code sha256} is a 64-character lowercase hex SHA-256 digest of the raw
 * file contents. {@code filename} is the bare file name (no path).
 * {@code reason} is non-null only when the state is {@link State#REJECTED}.
 */
@NoObfuscate(reason = NoObfuscateReason.MULTIPLE)
public final class LicenseFileState {

	public enum State {
		ACTIVE,      // verified and merged
		SUPERSEDED,  // verified but its term ended before the current renewal (skipped)
		REJECTED     // failed verification (see reason)
	}

	public enum Role {
		MAIN,
		SUPPLEMENTARY
	}

	public enum Reason {
		WRONG_MACHINE,
		EXPIRED,
		BAD_SIGNATURE,
		BRAND_MISMATCH,
		INVALID
	}

	private final Role role;
	private final String filename;
	private final String sha256;
	private final State state;
	private final Reason reason;

	/**
	 * Reason is non-null only for REJECTED. The constructor is private and only rejected() and
	 * asRejected() pass a reason, so the factories keep this pairing.
	 */
	private LicenseFileState(@NonNull Role role, @NonNull String filename, @NonNull String sha256, @NonNull State state, @CheckForNull Reason reason) {
		this.role = role;
		this.filename = filename;
		this.sha256 = sha256;
		this.state = state;
		this.reason = reason;
	}

	@NonNull
	public static LicenseFileState active(@NonNull Role role, @NonNull String filename, @NonNull String sha256) {
		return new LicenseFileState(role, filename, sha256, State.ACTIVE, null);
	}

	@NonNull
	public static LicenseFileState superseded(@NonNull String filename, @NonNull String sha256) {
		// Only a supplementary file can be superseded, so the role is fixed here.
		return new LicenseFileState(Role.SUPPLEMENTARY, filename, sha256, State.SUPERSEDED, null);
	}

	@NonNull
	public static LicenseFileState rejected(@NonNull Role role, @NonNull String filename, @NonNull String sha256, @NonNull Reason reason) {
		return new LicenseFileState(role, filename, sha256, State.REJECTED, reason);
	}

	/**
	 * Returns a copy of this entry (same role, file name and hash) marked as
	 * rejected with the given reason.
	 */
	@NonNull
	public LicenseFileState asRejected(@NonNull Reason reason) {
		// Instances are immutable, so this builds a new entry and any snapshot holding the old one
		// is unchanged.
		return new LicenseFileState(this.role, this.filename, this.sha256, State.REJECTED, reason);
	}

	/**
	 * Maps a verification {@link Exception} to its {@link Reason}.
	 */
	@NonNull
	public static Reason reasonFor(@NonNull Exception e) {
		// Any exception not listed below maps to INVALID. For example, an IOException while
		// reading the file gives INVALID.
		if (e instanceof UnlicensedSystemFingerprintException || e instanceof UnlicensedNodeIdException) {
			return Reason.WRONG_MACHINE;
		}
		if (e instanceof RenewalExpiredException || e instanceof TrialExpiredException) {
			return Reason.EXPIRED;
		}
		if (e instanceof SignatureMissingException || e instanceof SignatureVerificationException) {
			return Reason.BAD_SIGNATURE;
		}
		if (e instanceof UnlicensedBrandException) {
			return Reason.BRAND_MISMATCH;
		}
		return Reason.INVALID;
	}

	@NonNull
	public Role getRole() {
		return role;
	}

	@NonNull
	public String getFilename() {
		return filename;
	}

	@NonNull
	public String getSha256() {
		return sha256;
	}

	@NonNull
	public State getState() {
		return state;
	}

	@CheckForNull
	public Reason getReason() {
		return reason;
	}

	@Override
	public String toString() {
		// Prints, for example, "MAIN product.license REJECTED EXPIRED sha256:" followed by 64 hex
		// digits. The reason is omitted when it is null.
		return role + " " + filename + " " + state + (reason == null ? "" : " " + reason) + " sha256:" + sha256;
	}
}
