/*
 * Shows one message folder as a paged, swipeable list and lets the user start a new message.
 * newInstance stores the folder in the arguments, onCreate reads it back, and onCreateView wires
 * the compose button. onViewCreated then builds the adapter and calls refreshMessages to fetch the
 * first page. Each successful page passes through onMessagesLoaded, which appends items, records
 * paging state and a trailing null footer entry; loadNextPage keeps fetching while canLoadMore
 * holds. The shared messages list backs the adapter and the loading tracker helper, and the host
 * activity receives message opens and row actions.
 */
package epic.mychart.android.library.messages;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.datasource.OrganizationDatasourceDialog;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.community.CommunityDataManager;
import epic.mychart.android.library.community.OrganizationSelectDialog;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the message list fragment.
 **/
public class MessageListFragment extends MyChartFragment {

    // Views
    private View loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GrowableRecyclerView messagesRecyclerView;
    private TextView emptyView;
    private BottomButton newMessageButton;
    private LinearLayout errorBannerContainer;
    private TextView errorBanner;
    private View communityLoadingView;
    /**
     * Kept in a field so the dialog's cancel button listener, created before the dialog exists,
     * can reach the dialog built in the same click.
     */
    private AlertDialog messageTypeDialog;

    /**
     * Backing list shared with the adapter; it may end with a single null entry that serves as the
     * footer row, so code reading from it must allow for a null last element.
     */
    private final List<Message> messages = new ArrayList<>();
    private MessagesAdapter messagesAdapter;

    /**
     * Taken from the metadata of the most recent page; together with the list size it decides
     * whether another page is fetched automatically.
     */
    private boolean hasMorePages;
    /**
     * Paging cursor read from page metadata when H2G is not enabled; refreshMessages passes null
     * instead to start again from the first page.
     */
    private String positionInfo;
    /**
     * Prevents overlapping page requests; set before each request and cleared in onMessagesLoaded
     * or in an error callback.
     */
    private boolean isLoading;
    private MessageRepository.MessageFolder folder;

    private final List<IncrementalLoadingTracker> loadingTrackers = new ArrayList<>();
    /**
     * Built from the field values at construction time, when the cursor is null and the flag
     * false; onMessagesLoaded pushes the current values through the helper's setters after every
     * page.
     */
    private final LoadingTrackerHelper loadingTrackerHelper =
            new LoadingTrackerHelper(messages, positionInfo, hasMorePages, loadingTrackers);
    /**
     * Replaced on every successful load rather than merged; when non-empty it drives the error
     * banner.
     */
    private final List<OrganizationInfo> organizations = new ArrayList<>();

    /**
     * Returns a new instance of the MessageListFragment for given folder's messages
     *
     * @param messageFolder folder to load messages from
     * @return A new instance of MessageListFragment
     */
    public static MessageListFragment newInstance(MessageRepository.MessageFolder messageFolder) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle arguments = new Bundle();
        // The folder travels as its int value under this key, and onCreate reads the same key
        // back.
        arguments.putInt(".messages.MessageService#KEY_MESSAGE_FOLDER", messageFolder.getValue());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine the folder that we should load messages from.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key falls back to INBOX; with no arguments at all, folder stays null.
            folder = MessageRepository.MessageFolder.getEnum(
                    arguments.getInt(".messages.MessageService#KEY_MESSAGE_FOLDER",
                                     MessageRepository.MessageFolder.INBOX.getValue()));
            // Only the sent folder listens for the compose broadcast, so a newly sent message
            // triggers a reload through sentReceiver; onDestroy unregisters under the same
            // condition.
            if (folder == MessageRepository.MessageFolder.SENT) {
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(sentReceiver,
                                          new IntentFilter("epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT"));
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the view and setup vars
        View view = inflater.inflate(R.layout.wp_msg_list_fragment, container, false);
        loadingView = view.findViewById(R.id.wp_messages_Loading);
        swipeRefreshLayout = view.findViewById(R.id.wp_messages_root);
        messagesRecyclerView = view.findViewById(R.id.wp_Messages);
        emptyView = view.findViewById(R.id.wp_Messages_Empty);
        errorBannerContainer = view.findViewById(R.id.wp_msg_h2g_error_banner_container);
        errorBanner = view.findViewById(R.id.wp_msg_h2g_error_banner);
        newMessageButton = view.findViewById(R.id.wp_message_new);
        communityLoadingView = view.findViewById(R.id.wp_community_list_loading);

        // Setup swipe refresh.
        swipeRefreshLayout.setOnRefreshListener(new Refreshable());

        // Setup compose button
        boolean hasCustomerService =
                SpringboardFeature.GET_CUSTOMER_SERVICE.isFeatureEnabled();
        boolean hasMedicalAdvice = SessionStore.hasFeature("MEDICALADVICE");
        // Three feature combinations give three click behaviours: a type chooser, direct customer
        // service compose, or medical advice compose.
        if (hasMedicalAdvice && hasCustomerService) {
            // Both Medical Advice and Customer Service is enabled. Display a dialog asking user's
            // selection and start ComposeActivity with the selection
            newMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence[] items = {
                            PatientContext2.getTypeName(getContext(),
                                    PatientContext2.InstructionType.MedAdviceType),
                            PatientContext2.getTypeName(getContext(),
                                    PatientContext2.InstructionType.CustSvcType)
                    };

                    // Cleared before a new dialog is built, so the field only ever refers to the
                    // dialog from the latest click.
                    messageTypeDialog = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setTitle(R.string.wp_message_type_title);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into items, so 0 is medical advice and 1 is
                            // customer service, matching the array order above.
                            switch (which) {
                                case 0:
                                    // With H2G actions, medical advice goes through the
                                    // organization lookup in startMedicalAdviceCompose; otherwise
                                    // compose opens directly.
                                    if (SessionStore.hasH2GActions()) {
                                        startMedicalAdviceCompose();
                                    } else {
                                        startActivity(ComposeActivity.newIntent(getContext(),
                                                Message.MessageType.kMessageTypeMedicalAdvice));
                                    }
                                    break;
                                case 1:
                                    startActivity(ComposeActivity.newIntent(getContext(),
                                            Message.MessageType.kMessageTypeCustomerService));
                                    break;
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.wp_generic_cancel,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The field was assigned by create() before show(), so it is set by
                            // the time this button can be tapped.
                            messageTypeDialog.cancel();
                        }
                    });
                    messageTypeDialog = builder.create();
                    messageTypeDialog.show();
                }
            });
        } else if (hasCustomerService) {
            // Only Customer Service is enabled. Clicking the button opens Customer Service compose
            newMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(ComposeActivity.newIntent(getContext(),
                            Message.MessageType.kMessageTypeCustomerService));
                }
            });
        } else if (hasMedicalAdvice) {
            // Only Medical Advice is enabled. Clicking the button opens Medical Advice compose
            newMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SessionStore.hasH2GActions()) {
                        startMedicalAdviceCompose();
                    } else {
                        startActivity(ComposeActivity.newIntent(getContext(),
                                Message.MessageType.kMessageTypeMedicalAdvice));
                    }
                }
            });
        }

        // The button is made visible and linked to the list only when one of the branches above
        // installed a listener; otherwise it keeps its layout state.
        if (hasMedicalAdvice || hasCustomerService) {
            newMessageButton.setVisibility(View.VISIBLE);
            newMessageButton.setRecyclerView(messagesRecyclerView);
        }

        // Color the swipe refresh indicator.
        swipeRefreshLayout.setColorSchemeColors(SessionStore.getServerColor8());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before the first load, because onMessagesLoaded calls
        // notifyDataSetChanged on it.
        setupRecyclerView();
        refreshMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (folder == MessageRepository.MessageFolder.SENT) {
            // Mirrors the registration in onCreate, which happened only for the sent folder.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sentReceiver);
        }
    }

    /**
     * Reloads from the first page by passing a null cursor and null trackers; it runs on view
     * creation, on pull-to-refresh and when a message is sent.
     */
    public void refreshMessages() {
        // Reset the list view and load page 1
        messagesRecyclerView.reset();

        isLoading = true;
        MessageRepository.loadMessages(null,
                                       null,
                                       folder,
                                       new MessageRepository.MessagesLoadCallback() {
            @Override
            public void onSuccess(PagedResult<Message> pagedResult,
                                  List<IncrementalLoadingTracker> trackers,
                                  List<OrganizationInfo> organizationInfos) {
                // The old items are cleared only when the response arrives, so the previous list
                // stays on screen during the request.
                messages.clear();
                organizations.clear();
                if (organizationInfos != null && !organizationInfos.isEmpty()) {
                    organizations.addAll(organizationInfos);
                }
                onMessagesLoaded(pagedResult, trackers);
                // Keep loading further pages while more are available and the list is short
                if (canLoadMore()) {
                    loadNextPage();
                }
            }

            @Override
            public void onError(ServiceResponse error) {
                isLoading = false; // Clear the loading state on refresh failure
                // A failed refresh shows a server error dialog, and dismissing it finishes the
                // host activity; button clicks do nothing beyond that.
                AlertDialogHelper.showDialog(getContext(),
                                             0,
                                             R.string.wp_generic_servererror,
                                             0,
                                             new AlertDialogHelper.DialogCallback() {
                                                 @Override
                                                 public void onDismiss(DialogInterface dialog) {
                                                     getActivity().finish();
                                                 }

                                                 @Override
                                                 public void onClick(DialogInterface dialog,
                                                                     int which) {
                                                 }
                                             });
            }
        });
    }

    //region Loading

    private boolean canLoadMore() {
        // The size includes the footer null. For example, 20 messages plus a footer gives 21,
        // which is below 25, so another page loads; at 25 entries automatic loading stops and only
        // scrolling calls loadNextPage.
        return hasMorePages && messages.size() < 25;
    }

    private void updateErrorBanner() {
        // With no organizations the banner is left as it is.
        if (organizations.isEmpty()) {
            return;
        }
        errorBannerContainer.setVisibility(View.VISIBLE);
        String errorBannerText = getString(R.string.wp_community_msg_error);
        errorBanner.setText(errorBannerText);
        errorBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String titleMessage = getString(R.string.wp_community_msg_popup_title);
                // Tapping the banner lists the organizations in a dialog shown through the
                // activity's platform fragment manager.
                OrganizationDatasourceDialog.newInstance(organizations, titleMessage)
                        .show(getActivity().getFragmentManager(), "OrganizationInfoPopup");
            }
        });
        // In right-to-left layouts the banner text is aligned to the end edge.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            errorBanner.setGravity(Gravity.END);
            errorBanner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    private void loadNextPage() {
        // Ignore request if we are already loading.
        if (isLoading) {
            return;
        }
        // Set loading state and request the next page.
        isLoading = true;
        // Both the cursor and the trackers from the previous page are passed, so the repository
        // can continue from where the last page ended.
        MessageRepository.loadMessages(positionInfo, loadingTrackers, folder,
                                       new MessageRepository.MessagesLoadCallback() {
            @Override
            public void onError(ServiceResponse error) {
                // The footer stays in place and isLoading is cleared, so a later scroll can retry
                // the same page.
                ViewUtil.showServerErrorSnackbar(messagesRecyclerView);
                isLoading = false;
            }

            @Override
            public void onSuccess(PagedResult<Message> pagedResult,
                                  List<IncrementalLoadingTracker> trackers,
                                  List<OrganizationInfo> organizationInfos) {
                // Remove the loading footer if it is visible.
                if (messages.get(messages.size() - 1) == null) {
                    messages.remove(messages.size() - 1);
                }

                // Organization info from this page replaces the earlier info, so the banner
                // reflects the latest response only.
                organizations.clear();
                if (organizationInfos != null && !organizationInfos.isEmpty()) {
                    organizations.addAll(organizationInfos);
                }

                onMessagesLoaded(pagedResult, trackers);

                // Continue while more pages can be loaded
                if (canLoadMore()) {
                    loadNextPage();
                }
            }
        });
    }

    private void onMessagesLoaded(PagedResult<Message> pagedResult,
                                  List<IncrementalLoadingTracker> trackers) {
        // Each message is tagged with this fragment's folder before it joins the shared list.
        for (Message message : pagedResult.getItems()) {
            message.setFolder(folder);
        }

        // Add the next set of messages.
        messages.addAll(pagedResult.getItems());

        // Update loading trackers & check if more pages
        if (SessionStore.hasMyChartFeature(AuthenticateResponse.MyChartFeature.H2G_ENABLED)) {
            // H2G mode pages by trackers: the new trackers replace the old ones and the load-more
            // flag comes from its own key, while positionInfo is left unchanged.
            loadingTrackers.clear();
            loadingTrackers.addAll(trackers);
            loadingTrackerHelper.setLoadingTrackers(loadingTrackers);
            String loadMoreKey = ".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS";
            // Boolean.valueOf yields false for a null or non-"true" value, so a page without this
            // key ends paging.
            hasMorePages =
                    Boolean.valueOf(pagedResult.getMetadata().get(loadMoreKey));
        } else {
            String positionInfoKey = "PositionInfo";
            // Non-H2G mode pages by the PositionInfo cursor and the LoadMore flag in the page
            // metadata.
            positionInfo = pagedResult.getMetadata().get(positionInfoKey);
            loadingTrackerHelper.setPositionInfo(positionInfo);
            String loadMoreKey = "LoadMore";
            hasMorePages =
                    Boolean.valueOf(pagedResult.getMetadata().get(loadMoreKey));
        }
        // Keeps the helper's copy of the flag in step with the field after each page.
        loadingTrackerHelper.setHasMorePages(hasMorePages);

        // The null footer is appended when more pages exist and also whenever the medical advice
        // feature is on, even on the final page.
        if (hasMorePages || SessionStore.hasFeature("MEDICALADVICE")) {
            // If we have more pages then add a footer item to the end, same if we have medical advice
            messages.add(null);
        }

        // Let the messages adapter know about data change
        messagesAdapter.notifyDataSetChanged();
        // Cleared before updateViewState and before callers check canLoadMore, so chained loads
        // and scroll loads are not blocked.
        isLoading = false;
        updateViewState();
    }

    protected void updateViewState() {
        // Hides the initial loading view and stops any pull-to-refresh spinner once a page has
        // landed.
        loadingView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        if (isListEmpty()) {
            swipeRefreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        updateErrorBanner();
    }

    private boolean isListEmpty() {
        // A list holding only the footer null counts as empty. For example, [null] shows the empty
        // view, while [message, null] shows the list.
        return messages.isEmpty() || (messages.size() == 1 && messages.get(0) == null);
    }

    private void setupRecyclerView() {
        // The adapter shares the loading tracker helper and reports clicks and actions through the
        // listener below.
        messagesAdapter = new MessagesAdapter(getContext(), loadingTrackerHelper, folder,
                                              new MessageRepository.MessageClickListener() {
            @Override
            public void onMessageClick(Message message, View messageView) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof MessagesActivity) {
                    // indexOf ignores clicks on messages that are no longer in the list, such as
                    // ones taken out by removeMessage.
                    if (messages.indexOf(message) >= 0) {
                        // Message is in-list. Process the click
                        ((MessagesActivity) fragmentActivity).openMessage(folder,
                                                                          message,
                                                                          messageView);
                    }
                }
            }

            @Override
            public void onMessageAction(Message message,
                                        MessageViewHolder viewHolder) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof MessageRepository.MessageActionListener) {
                    if (messages.indexOf(message) >= 0) {
                        // Message is in-list. Process the action.
                        ((MessageRepository.MessageActionListener) fragmentActivity)
                                .onMessageAction(message,
                                                 folder,
                                                 viewHolder);
                    }
                }
            }
        });
        messagesRecyclerView.setAdapter(messagesAdapter);
        // The growable list asks for more items through onLoadMore and turns pull-to-refresh on or
        // off through the other two callbacks.
        messagesRecyclerView.setListener(new GrowableRecyclerView.Listener() {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }

            @Override
            public void onEnableRefresh() {
                swipeRefreshLayout.setEnabled(true);
            }

            @Override
            public void onDisableRefresh() {
                swipeRefreshLayout.setEnabled(false);
            }
        });

        // Hook up item swipe actions.
        ItemTouchHelper.SimpleCallback swipeCallback =
                new ItemTouchHelper.SimpleCallback(0,
                                                   ItemTouchHelper.LEFT
                                                           | ItemTouchHelper.RIGHT) {
            // Swiping either way hands the message, folder and view holder to the host activity if
            // it implements the action listener.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof MessageRepository.MessageActionListener) {
                    // The adapter position indexes the shared list directly, since the adapter
                    // displays that list in the same order.
                    int messagePosition = viewHolder.getAdapterPosition();
                    ((MessageRepository.MessageActionListener) fragmentActivity)
                            .onMessageAction(messages.get(messagePosition),
                                             folder,
                                             (MessageViewHolder) viewHolder);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // A negative dX means a leftward swipe; when dX is zero the previous direction is
                // kept.
                if (dX != 0) {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
                    messageViewHolder.setSwipeDirection(dX < 0);
                }
                // Only the holder's foreground view is translated, so the background beneath it
                // stays still and is revealed by the swipe.
                getDefaultUIUtil().onDraw(c, recyclerView,
                                          ((MessageViewHolder) viewHolder).getForeground(),
                                          dX, dY,
                                          actionState, isCurrentlyActive);
            }

            // Rows are never reordered; the callback was created with no drag directions, and
            // onMove refuses any move.
            @Override
            public boolean onMove(
                    RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    RecyclerView.ViewHolder target) {
                return false;
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(messagesRecyclerView);
    }

    //endregion

    //region Messages

    public void hideMessageProgress(Message message) {
        // Clears the in-progress state of a message still in the list and redraws only that row;
        // unknown messages are ignored.
        int messagePosition = messages.indexOf(message);
        if (messagePosition >= 0) {
            messages.get(messagePosition).setInProgress(false);
            messagesAdapter.notifyItemChanged(messagePosition);
        }
    }

    public void showMessageProgress(Message message) {
        int messagePosition = messages.indexOf(message);
        if (messagePosition >= 0) {
            // Marks the message read and redraws only its row; nothing happens when the message is
            // not in the list.
            messages.get(messagePosition).setRead(true);
            messagesAdapter.notifyItemChanged(messagePosition);
        }
    }

    public void removeMessage(Message message) {
        int messagePosition = messages.indexOf(message);
        if (messagePosition >= 0) {
            // Removes the row with an item-removed notification; any footer entry stays at the
            // end.
            messages.remove(messagePosition);
            messagesAdapter.notifyItemRemoved(messagePosition);
        }
    }

    public void resetMessageItem(Message message, MessageViewHolder viewHolder) {
        // Restores the swiped holder's views first, then notifies the adapter only when the
        // message is still in the list.
        viewHolder.reset();
        int messagePosition = messages.indexOf(message);
        if (messagePosition >= 0) {
            messagesAdapter.notifyItemRemoved(messagePosition);
            messagesAdapter.notifyDataSetChanged();
        }
    }

    public void startMedicalAdviceCompose() {
        // Show loading indicator.
        communityLoadingView.setVisibility(View.VISIBLE);

        // Load the list of organizations and show chooser if there is more than one org.
        CommunityDataManager.loadOrganizations(new CommunityDataManager.OrganizationsCallback() {
            @Override
            public void onSuccess(final List<OrganizationInfo> organizations) {
                // The callback parameter hides the field of the same name; zero or one
                // organization skips the chooser.
                if (organizations.size() <= 1) {
                    // At most one organization. Skip the organization chooser.
                    startActivity(ComposeActivity.newIntent(getContext(),
                            Message.MessageType.kMessageTypeMedicalAdvice));
                } else {
                    // More than one allowed organization. Show the org chooser.
                    final String titleMessage =
                            getString(R.string.wp_msg_organization_select);
                    final OrganizationSelectDialog dialog =
                            OrganizationSelectDialog
                                    .newInstance(organizations, titleMessage);
                    dialog.setListener(new OrganizationSelectDialog.OrganizationSelectListener() {
                        @Override
                        public void onOrganizationSelected(OrganizationInfo organizationInfo) {
                            // The chosen organization is passed to compose, and the dialog is
                            // dismissed after the activity is started.
                            startActivity(ComposeActivity.newIntentForOrganization(getContext(),
                                    Message.MessageType.kMessageTypeMedicalAdvice,
                                    organizationInfo));
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(),
                            "OrganizationInfoFragment");
                }
                // The loading indicator is hidden after both success paths, whether the chooser
                // was shown or compose opened directly.
                communityLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // When the organizations fail to load, a server error dialog appears and
                // dismissing it finishes the host activity.
                AlertDialogHelper.showDialog(getContext(), 0,
                        R.string.wp_generic_servererror, 0,
                        new AlertDialogHelper.DialogCallback() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }

                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });
            }
        }, "51");
    }

    //endregion

    private class Refreshable implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Pull-to-refresh reloads from the first page.
            refreshMessages();
        }
    }

    private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on the ComposeActivity sent broadcast, which is registered only for the sent
            // folder, and reloads that folder from the first page.
            refreshMessages();
        }
    };
}
