/*
 * Builds XML request bodies for the message services, sends them as 2017-version ServiceRequests
 * for the local user index from SessionStore, and turns the replies into calls on small callback
 * interfaces. loadMessages picks the inbox or sent endpoint, echoes back the paging state of the
 * previous page, and gets a GetMessagesResponse whose parseXml gathers messages, trackers and
 * paging metadata. Deleting and sending share newActionRequest. A failure while building a body
 * never reaches the network; it goes straight to the callback's onError.
 */
package epic.mychart.android.library.messages;

import android.view.View;

import epic.mychart.android.library.custominterfaces.IXmlParsable;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, reads, deletes and sends the current patient's messages through the server's message services.
 * Lists are paged: by the server's position info, or, when the user's record spans several
 * organizations, by one loading tracker per organization.
 */
public final class MessageRepository {

    /**
     * The metadata key under which {@link #loadMessages} reports whether any organization has
     * more messages to load.
     */
    static final String KEY_LOAD_MORE_FOR_ALL_ORGS = ".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS";

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private MessageRepository() {
    }

    /**
     * The folders of the message list.
     */
    public enum MessageFolder {
        /**
         * These ints are what Message writes into parcels, so changing them would misread
         * parcelled messages; -1 is reserved there for no folder.
         */
        INBOX(0),
        SENT(1);

        private final int mValue;

        MessageFolder(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Returns the folder with the value, or null if none has it.
         */
        public static MessageFolder getEnum(int value) {
            // A linear search over the constants; an unknown value gives null rather than an
            // exception, unlike valueOf.
            for (MessageFolder folder : values()) {
                if (folder.mValue == value) {
                    return folder;
                }
            }
            return null;
        }
    }

    /**
     * Receives a page of messages.
     */
    public interface MessagesLoadCallback {
        /**
         * @param pagedResult       The messages, with the paging values as metadata.
         * @param trackers          The loading trackers to ask for the next page with.
         * @param organizationInfos The organizations whose messages could not be loaded.
         */
        void onSuccess(PagedResult<Message> pagedResult, List<IncrementalLoadingTracker> trackers,
                       List<OrganizationInfo> organizationInfos);

        void onError(ServiceResponse error);
    }

    /**
     * Receives a message that was read from the server.
     */
    public interface MessageLoadCallback {
        void onSuccess(Message message);

        void onError(ServiceResponse error);
    }

    /**
     * Receives the outcome of an action on a message, such as deleting or sending it.
     */
    public interface MessageActionCallback {
        void onSuccess();

        void onError(ServiceResponse error);
    }

    /**
     * Receives taps and actions on the rows of a message list.
     */
    public interface MessageClickListener {
        void onMessageClick(Message message, View messageView);

        void onMessageAction(Message message, MessageViewHolder viewHolder);
    }

    /**
     * Handles the action a row of a message list asks for (a swipe).
     */
    public interface MessageActionListener {
        void onMessageAction(Message message, MessageFolder folder, MessageViewHolder viewHolder);
    }

    /**
     * Loads a page of a folder.
     *
     * @param positionInfo Where the previous page ended; null for the first page.
     * @param trackers     The loading trackers of the previous page; null for the first page.
     * @param folder       The folder.
     * @param callback     Receives the page.
     */
    public static void loadMessages(String positionInfo, List<IncrementalLoadingTracker> trackers, MessageFolder folder,
                                    final MessagesLoadCallback callback) {
        String body;
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
            builder.startDocument();
            builder.startTag("GetMessagesRequest");
            // Left out for the first page; an empty string counts as absent, the same as null.
            if (!TextUtil.isEmpty(positionInfo)) {
                builder.writeElement("PositionInfo", positionInfo);
            }
            // Each tracker is echoed back with its organization id, next item ids and done flags,
            // so the server can resume every organization where the last page stopped.
            if (trackers != null && !trackers.isEmpty()) {
                builder.startTag("LoadingTrackers");
                for (IncrementalLoadingTracker tracker : trackers) {
                    builder.startTag("IncrementalLoadingTracker");
                    // A tracker with no organization writes no OrganizationID element but still
                    // writes its ids and flags.
                    if (tracker.getOrganization() != null) {
                        builder.writeElement("OrganizationID", tracker.getOrganization().getId());
                    }
                    builder.writeElement("NextItemID", tracker.getNextItemId());
                    // The flags are written as the text true or false from Boolean.toString.
                    builder.writeElement("Done", Boolean.toString(tracker.isDone()));
                    builder.writeElement("SecondaryNextItemID", tracker.getSecondaryNextItemId());
                    builder.writeElement("SecondaryDone", Boolean.toString(tracker.isSecondaryDone()));
                    builder.endTag("IncrementalLoadingTracker");
                }
                builder.endTag("LoadingTrackers");
            }
            builder.endTag("GetMessagesRequest");
            builder.endDocument();
            body = builder.toString();
        } catch (IOException e) {
            // Wraps the IOException so callers handle it like any service error, and returns so no
            // request is sent.
            callback.onError(new ServiceResponse(e));
            return;
        }

        ServiceRequest<GetMessagesResponse> request = new ServiceRequest<>(new ResponseCallback<GetMessagesResponse>() {
            @Override
            public void onResponse(GetMessagesResponse response) {
                // A reply that parses to null is turned into an error, so onSuccess always gets a
                // response object.
                if (response == null) {
                    callback.onError(new ServiceResponse(new IOException("No message list in the reply")));
                    return;
                }
                // Passes the parsed trackers for the next page and the organizations whose
                // trackers say they were not loaded.
                callback.onSuccess(response.getMessages(), response.getTrackers(), response.getFailedOrganizations());
            }

            @Override
            public void onError(ServiceResponse error) {
                callback.onError(error);
            }
        });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        // Any folder but SENT, including null, loads the inbox.
        request.sendRequest(folder == MessageFolder.SENT ? "messages/sent" : "messages/inbox", body,
                GetMessagesResponse.class, null, SessionStore.getLocalUserIndex());
    }

    /**
     * Reads a message, with its body, from the server. The server marks it read.
     */
    public static void loadMessage(String messageId, final MessageLoadCallback callback) {
        ServiceRequest<Message> request = new ServiceRequest<>(new ResponseCallback<Message>() {
            @Override
            public void onResponse(Message message) {
                // The same null guard as in loadMessages, so onSuccess never gets null.
                if (message == null) {
                    callback.onError(new ServiceResponse(new IOException("No message in the reply")));
                    return;
                }
                callback.onSuccess(message);
            }

            @Override
            public void onError(ServiceResponse error) {
                callback.onError(error);
            }
        });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        // The message id is the only argument of the request, and the reply is parsed as a
        // Message.
        request.executeRequest("messages/message", new String[]{messageId}, Message.class, "Message", SessionStore.getLocalUserIndex());
    }

    /**
     * Deletes a message.
     */
    public static void deleteMessage(Message message, final MessageActionCallback callback) {
        // Only the id of the message is sent; newActionRequest ignores what the reply holds.
        newActionRequest(callback).execute("messages/delete", SessionStore.getLocalUserIndex(), new String[]{message.getId()});
    }

    /**
     * Sends a new message.
     *
     * @param type           The kind of message.
     * @param providerId     The provider it is addressed to; null lets the server route it.
     * @param organizationId The organization it is sent to; null for the user's own.
     * @param subject        The subject.
     * @param text           The body.
     */
    public static void sendMessage(Message.MessageType type, String providerId, String organizationId, String subject,
                                   String text, final MessageActionCallback callback) {
        String body;
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
            builder.startDocument();
            builder.startTag("SendMessageRequest");
            // Any kind other than customer service is sent as MedicalAdvice.
            builder.writeElement("MessageType", type == Message.MessageType.kMessageTypeCustomerService ? "CustomerService" : "MedicalAdvice");
            // The provider and organization ids are optional elements, written only when neither
            // null nor empty.
            if (!TextUtil.isEmpty(providerId)) {
                builder.writeElement("ProviderID", providerId);
            }
            if (!TextUtil.isEmpty(organizationId)) {
                builder.writeElement("OrganizationID", organizationId);
            }
            // The subject and body are written as given; callers such as ComposeActivity trim and
            // check them first.
            builder.writeElement("Subject", subject);
            builder.writeElement("Body", text);
            builder.endTag("SendMessageRequest");
            builder.endDocument();
            body = builder.toString();
        } catch (IOException e) {
            callback.onError(new ServiceResponse(e));
            return;
        }

        // Unlike loadMessages, this goes through execute with the path, the body and the user
        // index.
        newActionRequest(callback).execute("messages/send", body, SessionStore.getLocalUserIndex());
    }

    /**
     * @return A request of the message services whose reply, whatever it holds, tells the callback
     * that the action succeeded.
     */
    private static ServiceRequest<String> newActionRequest(final MessageActionCallback callback) {
        // The reply string is not parsed or checked: any reply counts as success, and only a
        // failed request calls onError.
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String reply) {
                callback.onSuccess();
            }

            @Override
            public void onError(ServiceResponse error) {
                callback.onError(error);
            }
        });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        return request;
    }

    /**
     * The reply of a message list: the messages, the paging values, and the loading trackers.
     */
    public static class GetMessagesResponse implements IXmlParsable {

        /**
         * The page and its paging metadata live in one PagedResult; the keys are PositionInfo,
         * LoadMore and KEY_LOAD_MORE_FOR_ALL_ORGS, all stored as text.
         */
        private final PagedResult<Message> mMessages = new PagedResult<>();
        /**
         * Filled by parseXml and handed to the callback as it is, to be sent back with the next
         * request.
         */
        private final ArrayList<IncrementalLoadingTracker> mTrackers = new ArrayList<>();

        @Override
        public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
            XmlUtils.readChildren(xpp, endTag, tag -> {
                switch (tag) {
                    case "messages":
                        // Uses addAll rather than replacing, so if a reply held more than one
                        // messages element, their lists would be joined.
                        mMessages.getItems().addAll(XmlUtils.parseList(xpp, "Message", tag, Message.class).getItems());
                        break;
                    case "loadingtrackers":
                        mTrackers.addAll(XmlUtils.parseList(xpp, "IncrementalLoadingTracker", tag, IncrementalLoadingTracker.class).getItems());
                        break;
                    case "positioninfo":
                        // Kept as the raw text of the tag; the caller sends it back as
                        // positionInfo for the next page.
                        mMessages.getMetadata().put("PositionInfo", xpp.nextText());
                        break;
                    case "loadmore":
                        mMessages.getMetadata().put("LoadMore", xpp.nextText());
                        break;
                }
            });

            // With trackers, more pages remain while any organization is not done.
            boolean loadMoreForAllOrgs = false;
            // Any tracker with either flag false makes the result true: one tracker done on both
            // and another with SecondaryDone false gives true, while no trackers, or all done,
            // gives false.
            for (IncrementalLoadingTracker tracker : mTrackers) {
                if (!tracker.isDone() || !tracker.isSecondaryDone()) {
                    loadMoreForAllOrgs = true;
                }
            }
            // Always written, even without trackers, so the key is present in every parsed page.
            mMessages.getMetadata().put(KEY_LOAD_MORE_FOR_ALL_ORGS, Boolean.toString(loadMoreForAllOrgs));
        }

        PagedResult<Message> getMessages() {
            return mMessages;
        }

        List<IncrementalLoadingTracker> getTrackers() {
            return mTrackers;
        }

        /**
         * Returns the organizations whose messages could not be loaded.
         */
        List<OrganizationInfo> getFailedOrganizations() {
            List<OrganizationInfo> organizations = new ArrayList<>();
            for (IncrementalLoadingTracker tracker : mTrackers) {
                // A tracker without an organization is left out even when it is not loaded.
                if (!tracker.isLoaded() && tracker.getOrganization() != null) {
                    organizations.add(tracker.getOrganization());
                }
            }
            return organizations;
        }
    }
}
