/*
 * Holds one audited user action: its type and its use of data, each as the server's number, plus a
 * comment and a timestamp captured when the item is made. toXml renders it as an AuditItem element
 * with Type, Action, Comment and TimeStamp children, in that order, as a string. writeXml writes
 * the same element through a shared request builder.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

/**
 * An action of the user that the server keeps in its audit trail (for example viewing a
 * document), sent in a batch by {@link AuditLogBuffer} or with the logout.
 */
public class AuditItem
{
    /**
     * What the user did, as the server numbers it.
     */
    public enum AuditType {
        /**
         * These values are the numbers sent in the Type element; changing them changes what the
         * server records.
         */
        Logout(1),
        ViewDocument(2);

        private final int mValue;

        AuditType(int value) {
            mValue = value;
        }

        /** @return The server's number. */
        public int getValue() {
            return mValue;
        }
    }

    /**
     * How the data was used, as the server numbers it.
     */
    public enum AuditAction {
        Get(1),
        Put(2);

        private final int mValue;

        AuditAction(int value) {
            mValue = value;
        }

        /** @return The server's number. */
        public int getValue() {
            return mValue;
        }
    }

    /**
     * Also used as the element name of each item.
     */
    private static final String TAG = "AuditItem";

    private final AuditType mType;
    private final AuditAction mAction;
    private final String mComment;
    private final String mTimeStamp;

    /**
     * Records an action now.
     * @param type What the user did.
     * @param action How the data was used.
     * @param comment A comment, may be empty.
     */
    public AuditItem(AuditType type, AuditAction action, String comment) {
        mType = type;
        mAction = action;
        mComment = comment;
        // Taken at construction in the server's date style, so an item sent later still carries
        // the time of the action.
        mTimeStamp = DateFormatUtils.formatDate(null, new Date(), DateFormatUtils.DateStyle.SERVER);
    }

    /**
     * @return The item as an XML element.
     */
    public String toXml() {
        return XmlUtils.openTag(TAG)
                + XmlUtils.element("Type", String.valueOf(mType.getValue()))
                + XmlUtils.element("Action", String.valueOf(mAction.getValue()))
                + XmlUtils.element("Comment", mComment)
                + XmlUtils.element("TimeStamp", mTimeStamp)
                + XmlUtils.closeTag(TAG);
    }

    /**
     * Writes the item as an XML element.
     */
    public void writeXml(XmlRequestBuilder builder) throws IOException {
        // Writes the same elements as toXml into the caller's builder; I/O errors from the builder
        // propagate.
        builder.startElement(TAG);
        builder.writeElement("Type", String.valueOf(mType.getValue()));
        builder.writeElement("Action", String.valueOf(mAction.getValue()));
        builder.writeElement("Comment", mComment);
        builder.writeElement("TimeStamp", mTimeStamp);
        builder.endElement(TAG);
    }
}
