/*
 * Parses a message from the server's XML through parse, holds its header fields, body and read
 * state, and parcels them so a message can move between screens. The constructor that takes a
 * Parcel must read fields in exactly the order writeToParcel writes them, with -1 standing for a
 * null date or folder. The folder and in-progress flag are not read from XML; they are set through
 * their setters. Equality and hashing go by id alone.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Date;

/**
 * A message of the patient's Inbox or Sent folder. The list gives its header and a preview; the
 * body is read when the message is opened.
 */
public class Message implements IParcelable {

    /**
     * The kinds of message a patient can write.
     */
    public enum MessageType {
        /**
         * A question to the care team about the patient's health.
         */
        kMessageTypeMedicalAdvice,
        /**
         * A question to customer service, such as about billing.
         */
        kMessageTypeCustomerService
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private String mId;
    private String mSubject;
    private String mFrom;
    private String mTo;
    private Date mDate;
    private String mPreview;
    private String mBody;
    private boolean mRead;
    /**
     * Set through setFolder rather than parse, and parcelled as its int value.
     */
    private MessageRepository.MessageFolder mFolder;
    /**
     * Not written to the parcel, so a message rebuilt from one starts with this false.
     */
    private boolean mInProgress;

    public Message() {
    }

    protected Message(Parcel in) {
        mId = in.readString();
        mSubject = in.readString();
        mFrom = in.readString();
        mTo = in.readString();
        long time = in.readLong();
        // -1 is what writeToParcel writes for a null date, so it comes back null; any other value
        // is milliseconds since the epoch.
        mDate = time == -1 ? null : new Date(time);
        mPreview = in.readString();
        mBody = in.readString();
        mRead = in.readByte() != 0;
        int folder = in.readInt();
        // -1 means no folder; any other value goes through getEnum, which also gives null for a
        // value no folder has, such as 5.
        mFolder = folder == -1 ? null : MessageRepository.MessageFolder.getEnum(folder);
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Each child tag sets one field; any other tag matches no case and sets nothing, so the
        // fields keep their earlier values.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "id":
                    mId = xpp.nextText();
                    break;
                case "subject":
                    mSubject = xpp.nextText();
                    break;
                case "from":
                    mFrom = xpp.nextText();
                    break;
                case "to":
                    mTo = xpp.nextText();
                    break;
                case "date":
                    mDate = DateFormatUtils.parseDate(xpp.nextText());
                    break;
                case "preview":
                    mPreview = xpp.nextText();
                    break;
                case "body":
                    // Carriage returns are removed from the body only; the preview and the other
                    // fields keep the text as sent.
                    mBody = TextUtil.removeCarriageReturns(xpp.nextText());
                    break;
                case "read":
                    // Boolean.parseBoolean gives true only for "true" in any case; any other text
                    // reads as unread.
                    mRead = Boolean.parseBoolean(xpp.nextText());
                    break;
            }
        });
    }

    public String getId() {
        return mId;
    }

    public String getSubject() {
        return mSubject;
    }

    /**
     * Returns the name of the sender.
     */
    public String getFrom() {
        return mFrom;
    }

    /**
     * Returns the name of the recipient.
     */
    public String getTo() {
        return mTo;
    }

    /**
     * Returns when the message was sent. May be null.
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * Returns the start of the body, as the list shows it.
     */
    public String getPreview() {
        return mPreview;
    }

    /**
     * Returns the body. Null until the message has been read from the server.
     */
    public String getBody() {
        return mBody;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    /**
     * Returns the folder the message was listed in.
     */
    public MessageRepository.MessageFolder getFolder() {
        return mFolder;
    }

    public void setFolder(MessageRepository.MessageFolder folder) {
        mFolder = folder;
    }

    /**
     * Whether the message is being opened or acted on, so its row shows progress.
     */
    public boolean isInProgress() {
        return mInProgress;
    }

    public void setInProgress(boolean inProgress) {
        mInProgress = inProgress;
    }

    /**
     * Messages are the same message when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }
        // A message with a null id equals only itself, so two id-less messages are never treated
        // as the same; hashCode gives such messages 0.
        return mId != null && mId.equals(((Message) o).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mSubject);
        dest.writeString(mFrom);
        dest.writeString(mTo);
        // Written in the same order the Parcel constructor reads; a new field must be added at the
        // same place in both.
        dest.writeLong(mDate == null ? -1 : mDate.getTime());
        dest.writeString(mPreview);
        dest.writeString(mBody);
        dest.writeByte((byte) (mRead ? 1 : 0));
        dest.writeInt(mFolder == null ? -1 : mFolder.getValue());
    }
}
