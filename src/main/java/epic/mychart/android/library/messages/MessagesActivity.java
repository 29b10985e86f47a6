/*
 * Hosts the message lists and a detail pane for one message. A message reaches the pane either
 * from the intent's message id at startup or from a tap on a row through openMessage. Both paths
 * go through loadMessage, which sets mLoadingMessage and shows the pane with a spinner; when the
 * repository answers, showMessage fills the pane, or closeMessage hides it on error. mOpenMessage
 * is the shared state: it is saved to the bundle and as retained data, and prepareData and
 * onDataLoaded redraw it, so an open message survives recreation without another request. Swipe
 * actions arrive in onMessageAction and end either with the row removed or with the row put back.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * The patient's messages: the Inbox and Sent lists (see {@link MessagesTabFragment}) and the
 * message that is open. A message opens over the list; back returns to the list. Swiping a
 * message asks whether to delete it.
 */
public class MessagesActivity extends TitledMyChartActivity
        implements MessagesTabFragment.TabSelectionListener, MessageRepository.MessageActionListener {

    private static final String EXTRA_MESSAGE_ID = "epic.mychart.android.library.messages.MessagesActivity#messageId";
    private static final String STATE_OPEN_MESSAGE = "epic.mychart.android.library.messages.MessagesActivity#openMessage";
    /**
     * The tag that lets setupViews find the tab fragment the fragment manager restored, so a
     * second one is not added.
     */
    private static final String TAG_TABS = "MessagesTabFragment";

    private MessagesTabFragment mTabFragment;
    private View mDetailView;
    private View mDetailLoading;
    /**
     * The message in the detail pane, or null while the list shows; it is kept across recreation.
     */
    private Message mOpenMessage;
    /**
     * True from the start of a load until its callback runs; while it is true, further opens are
     * dropped and back does not close the pane.
     */
    private boolean mLoadingMessage;

    /**
     * Opens a message by its id.
     */
    public static Intent makeIntent(Context context, String messageId) {
        Intent intent = new Intent(context, MessagesActivity.class);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        return intent;
    }

    /**
     * Opens the message of a new message alert.
     */
    public static Intent createIntent(Context context, String messageId, BaseAlert alert) {
        return makeIntent(context, messageId);
    }

    /**
     * Opens the message list from a new message alert.
     */
    public static Intent createIntent(Context context, BaseAlert alert) {
        return new Intent(context, MessagesActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_msg_activity;
    }

    @Override
    protected void setupViews() {
        setTitle(SpringboardFeature.MESSAGES_LIST.getName(this));
        mDetailView = findViewById(R.id.wp_msg_detail);
        mDetailLoading = findViewById(R.id.wp_msg_detail_loading);

        // After recreation the fragment manager has already rebuilt the fragment, so it is looked
        // up by tag first.
        mTabFragment = (MessagesTabFragment) getSupportFragmentManager().findFragmentByTag(TAG_TABS);
        if (mTabFragment == null) {
            mTabFragment = new MessagesTabFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wp_msg_list_host, mTabFragment, TAG_TABS)
                    .commit();
        }
    }

    @Override
    protected void prepareData() {
        // A restored open message is shown as it was and the intent's id is not loaded again, so
        // recreating the screen does not fetch the message a second time.
        if (mOpenMessage != null) {
            showMessage(mOpenMessage);
            return;
        }
        String messageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID);
        // A missing or empty id leaves only the lists showing.
        if (!TextUtil.isEmpty(messageId)) {
            // null as the list message means there is no row whose progress has to be cleared
            // afterwards.
            loadMessage(messageId, null);
        }
    }

    /**
     * Opens a message of a list.
     *
     * @param folder      The folder the message is listed in.
     * @param message     The message.
     * @param messageView The message's row.
     */
    public void openMessage(MessageRepository.MessageFolder folder, Message message, View messageView) {
        // A second tap while a message loads is dropped, so only one load runs and only one
        // callback fills the pane.
        if (mLoadingMessage) {
            return;
        }
        // Marks the row's message as loading; the row's spinner reads this flag on its next bind.
        message.setInProgress(true);
        if (folder == MessageRepository.MessageFolder.INBOX && !message.isRead()) {
            // Marks the row read and lowers the unread badge.
            mTabFragment.showInboxMessageProgress(message);
        }
        loadMessage(message.getId(), message);
    }

    private void loadMessage(String messageId, final Message listMessage) {
        mLoadingMessage = true;
        // The pane and its spinner are shown before the request is sent, so the list is covered
        // while the request is pending.
        mDetailView.setVisibility(View.VISIBLE);
        mDetailLoading.setVisibility(View.VISIBLE);
        MessageRepository.loadMessage(messageId, new MessageRepository.MessageLoadCallback() {
            @Override
            public void onSuccess(Message message) {
                mLoadingMessage = false;
                if (listMessage != null) {
                    mTabFragment.hideInboxMessageProgress(listMessage);
                    // The loaded message takes the folder of the row it was opened from, and that
                    // folder decides whether showMessage prints To or From. A message loaded from
                    // the intent keeps whatever folder the repository gave it.
                    message.setFolder(listMessage.getFolder());
                }
                showMessage(message);
            }

            @Override
            public void onError(ServiceResponse error) {
                mLoadingMessage = false;
                if (listMessage != null) {
                    mTabFragment.hideInboxMessageProgress(listMessage);
                }
                // On failure the pane closes and mOpenMessage is cleared before the generic server
                // error alert shows.
                closeMessage();
                AlertDialogHelper.showAlert(MessagesActivity.this, 0, R.string.wp_generic_servererror);
            }
        });
    }

    private void showMessage(Message message) {
        // Recording the message here is what saveState and getRetainedData later hand on.
        mOpenMessage = message;
        mDetailView.setVisibility(View.VISIBLE);
        mDetailLoading.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.wp_msg_detail_subject)).setText(message.getSubject());
        // Sent messages show the To line and all others show the From line; the name is trimmed
        // before it goes into the format string.
        String people = message.getFolder() == MessageRepository.MessageFolder.SENT
                ? getString(R.string.wp_msg_detail_to, TextUtil.trimToEmpty(message.getTo()))
                : getString(R.string.wp_msg_detail_from, TextUtil.trimToEmpty(message.getFrom()));
        ((TextView) findViewById(R.id.wp_msg_detail_people)).setText(people);
        ((TextView) findViewById(R.id.wp_msg_detail_date)).setText(message.getDate() == null ? ""
                : DateFormatUtils.formatDate(this, message.getDate(), DateFormatUtils.DateStyle.DATE));
        ((TextView) findViewById(R.id.wp_msg_detail_body)).setText(message.getBody());
    }

    private void closeMessage() {
        mOpenMessage = null;
        mDetailView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the pane only when the pane is showing and no load is running; in every
        // other case the base class handles it.
        if (mDetailView != null && mDetailView.getVisibility() == View.VISIBLE && !mLoadingMessage) {
            closeMessage();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderSelected(MessageRepository.MessageFolder folder) {
        // Sent shows its tab name as the title; Inbox, and any other folder, shows the feature's
        // name.
        setTitle(folder == MessageRepository.MessageFolder.SENT
                ? getString(R.string.wp_messages_tabbar_sent)
                : SpringboardFeature.MESSAGES_LIST.getName(this));
    }

    /**
     * Asks whether to delete the swiped message; deletes it, or puts the row back.
     */
    @Override
    public void onMessageAction(final Message message, final MessageRepository.MessageFolder folder,
                                final MessageViewHolder viewHolder) {
        if (message == null) {
            // The footer row has no action.
            viewHolder.reset();
            return;
        }
        // The dialog has three outcomes: confirm sends the delete, while cancel and dismiss only
        // put the row back.
        AlertDialogHelper.showAlert(this, 0, R.string.wp_msg_delete_confirm, R.string.wp_msg_delete,
                R.string.wp_generic_cancel, new AlertDialogHelper.AlertDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        MessageRepository.deleteMessage(message, new MessageRepository.MessageActionCallback() {
                            @Override
                            public void onSuccess() {
                                // The row leaves the list only after the server has confirmed the
                                // delete.
                                mTabFragment.removeMessage(message, folder);
                            }

                            @Override
                            public void onError(ServiceResponse error) {
                                // A failed delete puts the row back before the error alert shows.
                                mTabFragment.resetMessageItem(message, folder, viewHolder);
                                AlertDialogHelper.showAlert(MessagesActivity.this, 0, R.string.wp_generic_servererror);
                            }
                        });
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        mTabFragment.resetMessageItem(message, folder, viewHolder);
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mTabFragment.resetMessageItem(message, folder, viewHolder);
                    }
                });
    }

    @Override
    protected void onDataLoaded() {
        if (mOpenMessage != null) {
            showMessage(mOpenMessage);
        }
    }

    @Override
    protected boolean accepts(Object data) {
        // Only a Message is accepted as retained data, which matches what getRetainedData returns.
        return data instanceof Message;
    }

    /**
     * The lists load themselves, so the screen always has content.
     */
    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected boolean isLoading() {
        // The base class sees a loading screen only while a single message is loading.
        return mLoadingMessage;
    }

    @Override
    protected Object getRetainedData() {
        return mOpenMessage;
    }

    @Override
    protected void saveState(Bundle outState) {
        // mOpenMessage may be null, and then null is stored under the key.
        outState.putParcelable(STATE_OPEN_MESSAGE, mOpenMessage);
    }

    @Override
    protected void loadState(Bundle savedInstanceState) {
        Message message = savedInstanceState.getParcelable(STATE_OPEN_MESSAGE);
        // A bundle without a message leaves mOpenMessage as it is rather than clearing it.
        if (message != null) {
            mOpenMessage = message;
        }
    }
}
