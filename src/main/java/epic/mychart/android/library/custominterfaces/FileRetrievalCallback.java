package epic.mychart.android.library.custominterfaces;

import epic.mychart.android.library.customobjects.AttachmentInfo;

import java.io.IOException;

/**
 * Receives a file copied from a content URI into the app's storage.
 */
public interface FileRetrievalCallback
{
    /** The file is ready; its path is set. */
    void onSuccess(AttachmentInfo attachmentInfo);

    /** The file could not be read. */
    void onError(IOException e);

    /** The retrieval ended, successfully or not. */
    void onComplete(AttachmentInfo attachmentInfo);
}
