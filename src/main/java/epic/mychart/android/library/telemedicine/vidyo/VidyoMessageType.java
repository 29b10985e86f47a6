/*
 * Gives each kind of video library event a fixed integer to use as a Message's what, from 1 to 18.
 * The handler and the posting callbacks must agree on these numbers.
 */
package epic.mychart.android.library.telemedicine.vidyo;

/**
 * The messages the video library's callbacks post to the video visit screen's handler; the
 * value is the Message's "what".
 */
public enum VidyoMessageType {
    MSG_BOX(1),
    SWITCH_CAMERA(2),
    CALL_STARTED(3),
    CALL_ENDED(4),
    LOGIN_SUCCESSFUL(5),
    LINKENDPOINT_SUCCESSFUL(6),
    LOGOUT(7),
    SHOW_VIDEO(8),
    SHOW_WAITINGROOM(9),
    MUTE_AUDIO(10),
    UNMUTE_AUDIO(11),
    MUTE_VIDEO(12),
    UNMUTE_VIDEO(13),
    SERVER_MUTED_AUDIO(14),
    SERVER_MUTED_VIDEO(15),
    VIDYO_ERROR(16),
    VIDYO_KICKED_OUT(17),
    VIDYO_LOST_CONNECTION(18);

    /**
     * Set explicitly rather than taken from the ordinal, so reordering the constants does not
     * change the numbers the handler compares.
     */
    private final int mValue;

    VidyoMessageType(int value) {
        mValue = value;
    }

    /** @return The Message "what" of the type. */
    public int getValue() {
        return mValue;
    }
}
