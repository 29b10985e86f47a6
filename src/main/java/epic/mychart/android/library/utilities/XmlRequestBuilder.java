/*
 * Writes a service request body through one XmlSerializer. Its output, either a private
 * StringWriter or a caller's writer, is bound lazily on the first start call. Calls must follow
 * serializer order: startDocument, then nested startElement/endElement pairs or writeElement
 * calls, optionally writeImage inside an open element, and finally endDocument. Namespaces are
 * bound on demand: the builder's own version becomes the default namespace, and any other version
 * gets a year-based prefix. Most public methods are aliases that forward to startDocument,
 * startElement, endElement, writeElement or endDocument.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Builds the XML body of a versioned service request. Elements are written in the namespace of
 * the builder's {@link ServiceRequest.ServiceVersion}; the versioned overloads write an element
 * in the namespace of another version.
 * <p>
 * The body is written to a string (read with {@link #toString()}) or, after
 * {@link #setWriter(Writer)}, straight to a writer.
 */
public class XmlRequestBuilder
{
    /**
     * Decides which namespace is the default one. Elements of any other version are written with a
     * prefix.
     */
    private final ServiceRequest.ServiceVersion mVersion;
    private final XmlSerializer mSerializer = Xml.newSerializer();
    /**
     * Holds the body when no writer is set. setWriter sets it to null, which is how toString tells
     * the two modes apart.
     */
    private StringWriter mStringWriter = new StringWriter();
    private Writer mWriter = mStringWriter;
    /**
     * Ensures the serializer's output is set only once, on the first start call.
     */
    private boolean mOutputSet;

    /**
     * @param version The service version whose namespace the elements are written in.
     */
    public XmlRequestBuilder(ServiceRequest.ServiceVersion version) {
        mVersion = version;
    }

    /**
     * Writes the body to the given writer instead of a string. Call before starting the document.
     * @param writer The writer, for example over the request's output stream.
     */
    public void setWriter(Writer writer) {
        // Takes effect only before the first startDocument or startElement, because ensureOutput
        // binds the output once and never reads mWriter again.
        mWriter = writer;
        mStringWriter = null;
    }

    private void ensureOutput() throws IOException {
        // Binding lazily lets setWriter change the target after construction but before anything
        // is written.
        if (!mOutputSet) {
            mSerializer.setOutput(mWriter);
            mOutputSet = true;
        }
    }

    //region Document

    /**
     * Starts the document.
     */
    public void startDocument() throws IOException {
        ensureOutput();
        // Declares UTF-8 in the XML declaration. Passing null leaves the standalone attribute out.
        mSerializer.startDocument("UTF-8", null);
    }

    /** Same as {@link #startDocument()}. */
    public void beginDocument() throws IOException {
        startDocument();
    }

    /** Same as {@link #startDocument()}. */
    public void begin() throws IOException {
        startDocument();
    }

    /** Same as {@link #startDocument()}. */
    public void addHeader() throws IOException {
        startDocument();
    }

    /**
     * Ends the document, closing any open element, and flushes the output.
     */
    public void endDocument() throws IOException {
        // endDocument closes any open tags. The flush then pushes buffered text to the writer,
        // which matters when the writer is a request stream.
        mSerializer.endDocument();
        mSerializer.flush();
    }

    /** Same as {@link #endDocument()}. */
    public void end() throws IOException {
        endDocument();
    }

    /** Same as {@link #endDocument()}. */
    public void addFooter() throws IOException {
        endDocument();
    }

    //endregion

    //region Elements

    /**
     * Opens an element in the builder's namespace.
     * @param name The element's name.
     */
    public void startElement(String name) throws IOException {
        startElement(name, mVersion);
    }

    /**
     * Opens an element in the namespace of the given version.
     */
    public void startElement(String name, ServiceRequest.ServiceVersion version) throws IOException {
        ensureOutput();
        String namespace = version.getNamespace();
        // Binds a prefix only when the namespace has none in scope. A namespace is therefore
        // declared once, on the outermost element that uses it, and inherited by that element's
        // children.
        if (mSerializer.getPrefix(namespace, false) == null) {
            // The builder's own version gets the empty prefix, so its elements are unprefixed. Any
            // other version gets "v" plus its year: year 2019 gives prefix v2019.
            mSerializer.setPrefix(version == mVersion ? "" : "v" + version.getYear(), namespace);
        }
        mSerializer.startTag(namespace, name);
    }

    /** Same as {@link #startElement(String)}. */
    public void startTag(String name) throws IOException {
        startElement(name);
    }

    /** Same as {@link #startElement(String, ServiceRequest.ServiceVersion)}. */
    public void startTag(String name, ServiceRequest.ServiceVersion version) throws IOException {
        startElement(name, version);
    }

    /** Same as {@link #startElement(String)}. */
    public void beginRequest(String name) throws IOException {
        startElement(name);
    }

    /**
     * Closes an element of the builder's namespace.
     * @param name The element's name.
     */
    public void endElement(String name) throws IOException {
        endElement(name, mVersion);
    }

    /**
     * Closes an element of the given version's namespace.
     */
    public void endElement(String name, ServiceRequest.ServiceVersion version) throws IOException {
        // Must name the same element and version as the matching start, because the serializer
        // checks each end tag against the element that is open.
        mSerializer.endTag(version.getNamespace(), name);
    }

    /** Same as {@link #endElement(String)}. */
    public void endTag(String name) throws IOException {
        endElement(name);
    }

    /** Same as {@link #endElement(String, ServiceRequest.ServiceVersion)}. */
    public void endTag(String name, ServiceRequest.ServiceVersion version) throws IOException {
        endElement(name, version);
    }

    /** Same as {@link #endElement(String)}. */
    public void endRequest(String name) throws IOException {
        endElement(name);
    }

    /**
     * Writes an element holding a text value; a null value gives an empty element.
     */
    public void writeElement(String name, String value) throws IOException {
        writeElement(name, value, mVersion);
    }

    /**
     * Writes an element holding a text value in the given version's namespace; a null value gives
     * an empty element.
     */
    public void writeElement(String name, String value, ServiceRequest.ServiceVersion version) throws IOException {
        startElement(name, version);
        // An empty string also writes no text, so "" and null produce the same empty element.
        if (value != null) {
            mSerializer.text(value);
        }
        endElement(name, version);
    }

    /** Same as {@link #writeElement(String, String)}. */
    public void addElement(String name, String value) throws IOException {
        writeElement(name, value);
    }

    /** Same as {@link #writeElement(String, String, ServiceRequest.ServiceVersion)}. */
    public void addElement(String name, String value, ServiceRequest.ServiceVersion version) throws IOException {
        writeElement(name, value, version);
    }

    /** Same as {@link #writeElement(String, String)}. */
    public void addValue(String name, String value) throws IOException {
        writeElement(name, value);
    }

    /** Same as {@link #writeElement(String, String, ServiceRequest.ServiceVersion)}. */
    public void writeVersionedElement(String name, String value, ServiceRequest.ServiceVersion version) throws IOException {
        writeElement(name, value, version);
    }

    /**
     * Writes an image as Base64 text into the open element.
     * @param context The context that resolves the URI.
     * @param imageUri The image.
     * @param asJpeg True to re-encode the image as JPEG; false to send the file's bytes.
     */
    public void writeImage(Context context, Uri imageUri, boolean asJpeg) throws IOException {
        byte[] bytes;
        // The whole image is held in memory before it is encoded.
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        // openInputStream can return null for some providers. That case is turned into an
        // IOException, like other read failures.
        if (in == null) {
            throw new IOException("Cannot open " + imageUri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (asJpeg) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Not an image: " + imageUri);
                }
                // Re-encodes at quality 90 whatever the source format was, so the bytes sent are
                // always JPEG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                byte[] buffer = new byte[8192];
                int read;
                // Copies the file unchanged in 8 KB chunks until the end of the stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            bytes = out.toByteArray();
        } finally {
            // Closes the stream whether or not reading succeeded. Encoding happens afterwards, so
            // a failed read writes nothing to the element.
            TextViewUtils.closeQuietly(in);
        }
        // NO_WRAP keeps the Base64 on one line, with no line breaks in the element's text. The
        // text goes into whichever element is open, so the caller must start and end that element.
        mSerializer.text(Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    //endregion

    /**
     * @return The XML written so far, or "" when writing to a writer set with {@link #setWriter(Writer)}.
     */
    @Override
    public String toString() {
        // After setWriter the body went to the caller's writer, so there is no string to return.
        if (mStringWriter == null) {
            return "";
        }
        try {
            // Pushes text still buffered in the serializer into the string writer, so the result
            // includes the latest calls.
            mSerializer.flush();
        } catch (IOException | IllegalStateException e) {
            // Nothing was started yet.
        }
        return mStringWriter.toString();
    }
}
