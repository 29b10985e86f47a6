/*
 * Lists the vendor IDs the built-in video client handles. isSupportedVendor scans them, so 1 is
 * supported and every other ID is not.
 */
package epic.mychart.android.library.telemedicine;

/**
 * The video vendors an appointment's video visit can use, by the vendor ID the server sends.
 */
public enum VideoVendor {
    /**
     * The built-in video client.
     */
    VIDYO(1);

    /**
     * The vendor ID as the server sends it.
     */
    private final int mId;

    VideoVendor(int id) {
        mId = id;
    }

    /**
     * @param vendorId The appointment's vendor ID.
     * @return Whether the app's own video client can run a visit of that vendor.
     */
    public static boolean isSupportedVendor(int vendorId) {
        for (VideoVendor vendor : values()) {
            if (vendor.mId == vendorId) {
                return true;
            }
        }
        return false;
    }
}
