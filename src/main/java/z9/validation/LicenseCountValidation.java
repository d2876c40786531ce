package z9.validation;

/**
 * Thread-local suppression gate for license count validation.
 *
 * <p>Suppression is reentrant and nestable (depth counter), so a nested
 * scope inside an outer one does not prematurely resume.
 */
public final class LicenseCountValidation {

    private static final ThreadLocal<Integer> SUSPEND_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    private LicenseCountValidation() {
    }

    /** Increments the suppression depth for the calling thread. */
    public static void suspend() {
        // Each suspend needs a matching resume, for example in a finally block.
        SUSPEND_DEPTH.set(SUSPEND_DEPTH.get() + 1);
    }

    /** Decrements the suppression depth; clears the entry when it reaches zero. */
    public static void resume() {
        int depth = SUSPEND_DEPTH.get();
        // A resume at depth zero or one removes the entry, so an extra resume never goes negative.
        if (depth <= 1) {
            SUSPEND_DEPTH.remove();
        } else {
            SUSPEND_DEPTH.set(depth - 1);
        }
    }

    /** Returns true iff the calling thread is currently inside a suppression scope. */
    public static boolean isSuspended() {
        return SUSPEND_DEPTH.get() > 0;
    }

}
