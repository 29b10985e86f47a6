package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customviews.BottomNavigationListener;
import epic.mychart.android.library.customviews.BottomNavigationView;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the Inbox and Sent lists as child fragments in one container and switches between them
 * with a bottom tab bar. The tab bar is hidden when only one list is available.
 */
public class MessagesTabFragment extends MyChartFragment implements BottomNavigationListener {

    private BottomNavigationView tabBar;
    private View tabBarLayout;
    private TabSelectionListener listener;

    private MessageListFragment inboxFragment;
    private MessageListFragment sentFragment;
    private MessageRepository.MessageFolder currentFolder;

    private int unreadCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TabSelectionListener. Attaching to anything else fails at once
        // with IllegalArgumentException.
        if (context instanceof TabSelectionListener) {
            listener = (TabSelectionListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement "
                    + TabSelectionListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the view and setup vars
        View view = inflater.inflate(R.layout.wp_msg_tabbar_fragment, container, false);
        view.findViewById(R.id.wp_message_layout_root)
            .setBackgroundColor(SessionStore.getServerColor6());
        tabBar = view.findViewById(R.id.wp_messages_navigation);
        tabBarLayout = view.findViewById(R.id.wp_messages_bottom_navigation_layout);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check what features client has and initialize fragments accordingly
        if (SessionStore.hasFeature("INBOX")) {
            inboxFragment = MessageListFragment.newInstance(MessageRepository.MessageFolder.INBOX);
            // Both lists are added to the same container. Which one is visible is set later with
            // show and hide.
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container,
                    inboxFragment).commit();
        }
        if (SessionStore.hasUserFeature(AuthenticateResponse.UserFeature.SENT_MESSAGES)
                && SessionStore.hasFeature("OUTBOX")) {
            sentFragment = MessageListFragment.newInstance(MessageRepository.MessageFolder.SENT);
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container,
                    sentFragment).commit();
        }

        // showFolder and the tab bar are used only when both fragments exist, because showFolder
        // calls show and hide on both.
        if (inboxFragment != null && sentFragment != null) {
            // Two fragments (Inbox & Sent). Show inbox first
            showFolder(MessageRepository.MessageFolder.INBOX);
            tabBar.setListener(this);
            List<BottomNavigationView.Item> items = new ArrayList<>();
            // Tab item ids are the folder enum values, which onItemSelected maps back with
            // getEnum.
            items.add(new BottomNavigationView.Item(MessageRepository.MessageFolder.INBOX.getValue(),
                    getContext().getDrawable(R.drawable.wp_inbox_messages),
                    getString(R.string.wp_messages_tabbar_inbox), 0));
            items.add(new BottomNavigationView.Item(MessageRepository.MessageFolder.SENT.getValue(),
                    getContext().getDrawable(R.drawable.wp_sent_messages),
                    getString(R.string.wp_messages_tabbar_sent), 0));
            tabBar.setItems(items, MessageRepository.MessageFolder.INBOX.getValue());
            updateUnreadBadge();
        } else if (inboxFragment != null) {
            // No tab bar. Present with only inbox fragment
            getChildFragmentManager().beginTransaction().show(inboxFragment).commit();
            tabBarLayout.setVisibility(View.GONE);
        } else if (sentFragment != null) {
            // No tab bar. Present with only sent fragment
            getChildFragmentManager().beginTransaction().show(sentFragment).commit();
            tabBarLayout.setVisibility(View.GONE);
        } else {
            // With neither feature there is nothing to show, so the host activity is closed.
            getActivity().finish(); // no fragments to present so finish activity
        }
    }

    @Override
    public void onItemSelected(int itemId) {
        MessageRepository.MessageFolder folder = MessageRepository.MessageFolder.getEnum(itemId);
        if (folder == MessageRepository.MessageFolder.INBOX) {
            showFolder(MessageRepository.MessageFolder.INBOX);
        } else if (folder == MessageRepository.MessageFolder.SENT) {
            showFolder(MessageRepository.MessageFolder.SENT);
        }
        // The host is told on every selection, including a reselect of the current tab.
        listener.onFolderSelected(folder);
    }

    private void showFolder(MessageRepository.MessageFolder folder) {
        // currentFolder starts null, so the first call always commits.
        if (currentFolder != folder) {
            // Do not update if same folder requested.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (folder == MessageRepository.MessageFolder.INBOX) {
                ft.show(inboxFragment).hide(sentFragment).commit();
            } else if (folder == MessageRepository.MessageFolder.SENT) {
                ft.show(sentFragment).hide(inboxFragment).commit();
            }
            currentFolder = folder;
        }
    }

    private void updateUnreadBadge() {
        List<BaseAlert> alerts = AlertManager.getInstance()
                                             .getAlerts(SessionStore.getCurrentAccount());
        unreadCount = 0;
        for (BaseAlert alert : alerts) {
            if (alert.getAlertType().equals(AlertType.NEW_MESSAGE)) {
                // The inbox badge is the sum of counts over all NEW_MESSAGE alerts for the current
                // account. Alerts with counts 3 and 2 give a badge of 5.
                unreadCount += alert.getCount();
            }
        }
        tabBar.setBadgeCount(MessageRepository.MessageFolder.INBOX.getValue(), unreadCount);
    }

    public void hideInboxMessageProgress(Message message) {
        if (inboxFragment != null) {
            inboxFragment.hideMessageProgress(message);
        }
    }

    public void showInboxMessageProgress(Message message) {
        if (inboxFragment != null) {
            inboxFragment.showMessageProgress(message);
            // Lowers the cached count by one per call without reading the alerts again.
            tabBar.setBadgeCount(MessageRepository.MessageFolder.INBOX.getValue(), --unreadCount);
        }
    }

    public void removeMessage(Message message, MessageRepository.MessageFolder folder) {
        // Messages are routed by folder. A folder whose fragment was never created is ignored.
        if (folder == MessageRepository.MessageFolder.INBOX && inboxFragment != null) {
            inboxFragment.removeMessage(message);
        }

        if (folder == MessageRepository.MessageFolder.SENT && sentFragment != null) {
            sentFragment.removeMessage(message);
        }
    }

    public void resetMessageItem(Message message, MessageRepository.MessageFolder folder,
                                 MessageViewHolder viewHolder) {
        if (folder == MessageRepository.MessageFolder.INBOX && inboxFragment != null) {
            inboxFragment.resetMessageItem(message, viewHolder);
        }

        if (folder == MessageRepository.MessageFolder.SENT && sentFragment != null) {
            sentFragment.resetMessageItem(message, viewHolder);
        }
    }

    public interface TabSelectionListener {
        void onFolderSelected(MessageRepository.MessageFolder folder);
    }
}
