/*
 * Reads everything left in an input stream into one byte array, copying through an 8 KB buffer,
 * and leaves the stream open for the caller to close.
 */
package epic.mychart.android.library.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtil
{
    private StreamUtil() {
    }

    /**
     * @return Every byte left in the stream; the stream is not closed.
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream; a 20,000-byte stream is copied as 8192, 8192 and
        // then 3616 bytes.
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
