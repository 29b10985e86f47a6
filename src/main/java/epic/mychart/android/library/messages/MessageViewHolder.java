/*
 * Holds the views of one row of a message list and fills them. bind writes a message's sender or
 * recipient, subject, preview, date, unread mark and progress spinner, while bindFooter switches
 * between a loading indicator and a notice. Swipe handling moves getForeground() sideways, places
 * the label with setSwipeDirection and calls reset to slide the row back. bind also calls reset,
 * so a recycled holder never keeps the offset of an earlier swipe. The constructor looks up the
 * views of both row layouts by id, and a holder is only ever bound with the method that matches
 * the layout it was made from.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateFormatUtils;

/**
 * A row of a message list. Its foreground shows the message and moves with a swipe; the
 * background behind it names the swipe's action. The footer row uses the same holder, with
 * no message.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * The part of the row that slides with a swipe; its translation is set back to 0 on every
     * bind.
     */
    private final View mForeground;
    /**
     * The label on the background that a swipe uncovers; setSwipeDirection checks it for null
     * before using it.
     */
    private final TextView mActionLabel;
    private final TextView mFrom;
    private final TextView mSubject;
    private final TextView mDate;
    private final TextView mPreview;
    private final View mUnread;
    /**
     * A spinner shown while the message is being opened, driven by Message.isInProgress.
     */
    private final View mProgress;
    /**
     * Footer views: after bindFooter exactly one of these two is visible.
     */
    private final View mFooterLoading;
    private final TextView mFooterText;

    public MessageViewHolder(@NonNull View itemView) {
        super(itemView);
        mForeground = itemView.findViewById(R.id.wp_msg_item_foreground);
        mActionLabel = itemView.findViewById(R.id.wp_msg_item_action);
        mFrom = itemView.findViewById(R.id.wp_msg_item_from);
        mSubject = itemView.findViewById(R.id.wp_msg_item_subject);
        mDate = itemView.findViewById(R.id.wp_msg_item_date);
        mPreview = itemView.findViewById(R.id.wp_msg_item_preview);
        mUnread = itemView.findViewById(R.id.wp_msg_item_unread);
        mProgress = itemView.findViewById(R.id.wp_msg_item_progress);
        mFooterLoading = itemView.findViewById(R.id.wp_msg_footer_loading);
        mFooterText = itemView.findViewById(R.id.wp_msg_footer_text);
    }

    /**
     * Shows a message. The Sent folder names the recipient, the Inbox the sender; unread Inbox
     * messages are marked and shown in bold.
     */
    void bind(Message message, MessageRepository.MessageFolder folder) {
        Context context = itemView.getContext();
        // Sent rows show the To field and every other folder shows the From field, so a null
        // folder also shows the sender.
        mFrom.setText(folder == MessageRepository.MessageFolder.SENT ? message.getTo() : message.getFrom());
        mSubject.setText(message.getSubject());
        mPreview.setText(message.getPreview());
        // A null date leaves the date blank instead of passing null to the formatter; any other
        // date is formatted in DATE style.
        mDate.setText(message.getDate() == null ? "" : DateFormatUtils.formatDate(context, message.getDate(), DateFormatUtils.DateStyle.DATE));
        // Only the Inbox has read state here: a message in Sent is never marked unread, whatever
        // isRead returns.
        boolean unread = folder == MessageRepository.MessageFolder.INBOX && !message.isRead();
        // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
        mUnread.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
        mSubject.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        mProgress.setVisibility(message.isInProgress() ? View.VISIBLE : View.GONE);
        // Clears any swipe offset that this recycled holder kept from the row it showed before.
        reset();
    }

    /**
     * Shows the footer row: a loading indicator while more pages load, else the medical advice
     * notice.
     */
    void bindFooter(boolean hasMorePages) {
        mFooterLoading.setVisibility(hasMorePages ? View.VISIBLE : View.GONE);
        mFooterText.setVisibility(hasMorePages ? View.GONE : View.VISIBLE);
    }

    /**
     * Places the action label on the side the row is swiped away from.
     *
     * @param isLeft Whether the row is swiped to the left.
     */
    public void setSwipeDirection(boolean isLeft) {
        if (mActionLabel != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mActionLabel.getLayoutParams();
            // Example: a swipe to the left uncovers the right-hand side, so isLeft=true puts the
            // label at END, vertically centred; a swipe to the right puts it at START.
            params.gravity = Gravity.CENTER_VERTICAL | (isLeft ? Gravity.END : Gravity.START);
            // Setting the params back is what makes the label lay out again with the new gravity.
            mActionLabel.setLayoutParams(params);
        }
    }

    /**
     * Returns the view that moves with a swipe.
     */
    public View getForeground() {
        return mForeground;
    }

    /**
     * Moves the row back in place after a swipe whose action was not done.
     */
    public void reset() {
        // Only translationX is set back to 0; other view properties are left as they are.
        mForeground.setTranslationX(0);
    }
}
