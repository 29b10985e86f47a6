/*
 * Pairs each outcome with an int code; GoogleFitSyncService treats FAILURE and TIMEOUT alike, as
 * retries.
 */
package epic.mychart.android.library.googlefit;

/**
 * The outcome of sending synced readings to the server.
 */
enum SyncResult {
    SUCCESS(0),
    FAILURE(1),
    /**
     * The server no longer accepts readings for the link, so syncing stops.
     */
    DISCONNECTED(2),
    TIMEOUT(3);

    private final int value;

    SyncResult(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    /**
     * Returns the result with the value; an unknown value is a failure.
     */
    static SyncResult toSyncResult(int value) {
        // Linear scan of values(): 3 gives TIMEOUT, while 7 matches nothing and gives FAILURE.
        for (SyncResult result : values()) {
            if (result.value == value) {
                return result;
            }
        }
        return FAILURE;
    }
}
