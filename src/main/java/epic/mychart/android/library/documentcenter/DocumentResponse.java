/*
 * Gson target for a reply whose "Document" field becomes the attachment.
 */
package epic.mychart.android.library.documentcenter;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.messages.Attachment;

/**
 * The reply of Document/getDocument: the requested document as an attachment.
 */
public class DocumentResponse {

    /**
     * Stays null when the reply has no "Document" field.
     */
    @SerializedName("Document")
    private Attachment attachment;

    /**
     * Returns the document.
     */
    public Attachment getAttachment() {
        return attachment;
    }
}
