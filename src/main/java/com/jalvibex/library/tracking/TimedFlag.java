package com.jalvibex.library.tracking;

/**
 * Tracks a boolean toggle and remembers when it was last activated.
 * <p>Supports two usage styles:</p>
 * <ul>
 *   <li>Persistent – {@link #setState(boolean)} / {@link #isActiveSince(long)}:
 *       records a change timestamp.
 *   <li>Windowed – {@link #triggerIfChanged(boolean)} / {@link #isActive()}:
 *       activity expires after {@code timeoutMillis} from the last trigger.
 * </ul>
 */
public class TimedFlag {

    /** Which state transitions update the activity timestamp. */
    public enum TriggerMode {
        /** Only when the flag transitions to {@code true}. */
        OnTrue,
        /** Only when the flag transitions to {@code false}. */
        OnFalse,
        /** On every state change. */
        Both
    }

    private final TriggerMode mode;
    /**
     * Boxed so that null can mark the persistent variant.
     */
    private final Long timeoutMillis;

    private boolean state;
    /**
     * Stays null until the first transition that the mode accepts.
     */
    private Long lastChangedAt;

    /**
     * Creates a windowed flag where activity expires after {@code timeoutMillis}.
     *
     * @param timeoutMillis  how long the flag remains active after the last trigger
     * @param mode           which state transitions should refresh the trigger time
     */
    public TimedFlag(long timeoutMillis, TriggerMode mode) {
        this.timeoutMillis = timeoutMillis;
        this.mode = mode;
    }

    /**
     * Creates a persistent flag – timeout does not apply; use {@link #isActiveSince(long)}.
     *
     * @param mode  which state transitions should update the timestamp
     */
    public TimedFlag(TriggerMode mode) {
        this.mode = mode;
        this.timeoutMillis = null;
    }

    /**
     * Updates the flag's state and, if the new state matches the trigger mode,
     * records the current time.
     *
     * @param newState {@code true} to activate, {@code false} to deactivate
     */
    public void setState(boolean newState) {
        // Repeating the current state does nothing, so a second setState(true) keeps the first
        // timestamp.
        if (state == newState) return;
        state = newState;
        recordChange(newState);
    }

    /**
     * Records the change time as {@link #setState(boolean)} does when {@code newState}
     * differs from the current state, but leaves the stored state unchanged.
     *
     * @param newState the candidate state
     */
    public void triggerIfChanged(boolean newState) {
        // The state field is never written here and stays false when only this method drives the
        // flag. Every true call therefore refreshes the timestamp, and a false call never does.
        if (state == newState) return;
        recordChange(newState);
    }

    /**
     * Returns whether the flag is currently active.
     * <p>For persistent flags (no timeout) always returns {@code false}.
     * For windowed flags returns {@code true} if the current state is set
     * or the trigger time is within {@code timeoutMillis} of now.</p>
     */
    public boolean isActive() {
        if (timeoutMillis == null) return false;
        // With timeoutMillis 500 and a trigger at t=1000, the flag stays active through t=1500
        // inclusive.
        return state || (lastChangedAt != null
                && (System.currentTimeMillis() - lastChangedAt) <= timeoutMillis);
    }

    /**
     * Returns {@code true} if the flag is currently active OR it was activated
     * at or after {@code sinceMillis}.
     *
     * @param sinceMillis minimum timestamp to consider (inclusive)
     */
    public boolean isActiveSince(long sinceMillis) {
        // A set state wins whatever sinceMillis is. In OnFalse mode lastChangedAt marks the
        // switch-off, so a stamp at or after sinceMillis means the flag was on at some point since
        // then.
        return state || (lastChangedAt != null && lastChangedAt >= sinceMillis);
    }

    private void recordChange(boolean newState) {
        // Only real transitions reach here, so the mode just picks which direction gets stamped.
        boolean shouldUpdate = mode == TriggerMode.Both
                || (newState && mode == TriggerMode.OnTrue)
                || (!newState && mode == TriggerMode.OnFalse);
        if (shouldUpdate) {
            lastChangedAt = System.currentTimeMillis();
        }
    }
}
