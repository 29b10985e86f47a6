/*
 * Turns the message list held by a LoadingTrackerHelper into RecyclerView rows. The list is read
 * again on every call, so its current size and contents define the rows. A null entry becomes the
 * footer, which has its own layout and shows the paging state. Message rows are bound with the
 * adapter's folder, and their taps and long presses go to the listener together with the message,
 * or the message and its holder.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;

/**
 * The rows of a message list: one per message and, for a null entry at the end, the footer row.
 * A tap opens the message; a long press asks for its action.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_FOOTER = 1;

    private final LayoutInflater mInflater;
    private final LoadingTrackerHelper mLoadingTrackerHelper;
    private final MessageRepository.MessageFolder mFolder;
    private final MessageRepository.MessageClickListener mListener;

    /**
     * @param loadingTrackerHelper The list's messages and paging state.
     * @param folder               The folder the messages are in.
     * @param listener             Receives taps and actions.
     */
    public MessagesAdapter(Context context, LoadingTrackerHelper loadingTrackerHelper,
                           MessageRepository.MessageFolder folder,
                           MessageRepository.MessageClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mLoadingTrackerHelper = loadingTrackerHelper;
        mFolder = folder;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: for the list [m1, m2, null], positions 0 and 1 are TYPE_MESSAGE and position 2
        // is TYPE_FOOTER.
        return mLoadingTrackerHelper.getMessages().get(position) == null ? TYPE_FOOTER : TYPE_MESSAGE;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type picks the layout, and RecyclerView only reuses a holder for the same type,
        // so a footer holder is only ever bound as a footer.
        int layout = viewType == TYPE_FOOTER ? R.layout.wp_msg_list_footer : R.layout.wp_msg_list_item;
        return new MessageViewHolder(mInflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MessageViewHolder holder, int position) {
        final Message message = mLoadingTrackerHelper.getMessages().get(position);
        if (message == null) {
            // The footer shows its loading indicator while hasMorePages is true, and its notice
            // once there are no more pages.
            holder.bindFooter(mLoadingTrackerHelper.hasMorePages());
            return;
        }

        holder.bind(message, mFolder);
        // Listeners are set again on every bind, so a recycled row always reports the message it
        // shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onMessageClick(message, v);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.onMessageAction(message, holder);
                // Returning true consumes the long press, so no tap is delivered as well.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // The footer's null entry counts as a row.
        return mLoadingTrackerHelper.getMessages().size();
    }
}
