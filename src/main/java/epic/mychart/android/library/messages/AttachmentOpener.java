/*
 * Picks a viewer activity from the attachment's type, builds its intent from the attachment's file
 * path or content, its DCS id and, for images and PDFs, its label, and starts it from the given
 * context. A type with no viewer gets an alert instead, and nothing is started.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.customviews.VideoPlayerActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;

/**
 * Opens a patient document attachment in the viewer for its type, where it may also be saved.
 */
public final class AttachmentOpener {

    /**
     * Only the static method is meant to be called; the private constructor keeps the class from
     * being instantiated.
     */
    private AttachmentOpener() {
    }

    /**
     * Opens an attachment. Images and videos must have been saved to the cache directory (see
     * {@link Attachment#saveToCacheDir}); PDFs are shown from their content. Other types can't be
     * shown and an alert says so.
     *
     * @param attachment The attachment.
     * @param context    The context that starts the viewer.
     */
    public static void openAttachment(Attachment attachment, Context context) {
        Intent intent;
        switch (attachment.getType()) {
            case IMAGE:
                intent = PhotoViewerActivity.createIntent(context, attachment.getFilePath(), true, true,
                        attachment.getDcsId(), attachment.getLabel());
                break;
            case VIDEO:
                intent = VideoPlayerActivity.createIntent(context, attachment.getFilePath(), true, true,
                        attachment.getDcsId());
                break;
            case PDF:
                intent = PdfViewerActivity.createIntent(context, attachment.getContent(), attachment.getLabel(), true, true,
                        attachment.getDcsId());
                break;
            // Returns early so that startActivity below is reached only with an intent that one of
            // the cases above assigned.
            default:
                AlertDialogHelper.showAlert(context, null, context.getString(R.string.wp_attachment_unsupported));
                return;
        }
        context.startActivity(intent);
    }
}
