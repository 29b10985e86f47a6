package epic.mychart.android.library.custominterfaces;

import java.io.OutputStream;

/**
 * Writes a request body straight into the connection's output stream.
 */
public interface StreamWriter
{
    /**
     * @param stream The request's output stream.
     */
    void write(OutputStream stream);
}
