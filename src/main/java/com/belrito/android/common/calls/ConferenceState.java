package com.belrito.android.common.calls;

/**
 * The Interface ConferenceState. Serves as enumeration for possible
 * conference's state.
 */
public interface ConferenceState {
    /** The no conference state. */
    int NO_CONFERENCE = -1;

    /** The pending conference state. */
    int PENDING_CONFERENCE = 1;

    /** The pending conference participant. */
    int PENDING_PARTICIPANT = 2;

    /** The active conference state. */
    int ACTIVE_CONFERENCE = 4;
}
