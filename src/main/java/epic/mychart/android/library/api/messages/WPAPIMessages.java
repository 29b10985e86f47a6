package epic.mychart.android.library.api.messages;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/*
Class: WPAPIMessages
Description: The messaging API.  Contains methods to check accessibility for various messaging features and to create
             intents for those features.
*/
public final class WPAPIMessages {

    private WPAPIMessages() { }

    /*
    Method: accessResultForMessageList
    Description: Whether or not the current client has access to the message list feature.
    Returns: WPAccessResult
     */
    public static WPAccessResult accessResultForMessageList() {
        if (!TextViewUtils.isAuthenticated()) {
            // The first failing check is reported. These rules gate both the message list and
            // message details.
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!SpringboardFeature.MESSAGES_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!SpringboardFeature.MESSAGES_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /*
    Method: makeMessageListIntent
    Description: Creates a new intent for access to the message list feature.
    Returns: Intent
    */
    public static Intent makeMessageListIntent(@NonNull Context context) {
        if (accessResultForMessageList() != WPAccessResult.ACCESS_ALLOWED) {
            // Every result other than ACCESS_ALLOWED returns null, so callers must check before
            // starting it.
            return null;
        } else {
            return new Intent(context, SpringboardFeature.MESSAGES_LIST.getActivityClass());
        }
    }

    /*
    Method: accessResultForMessageDetails
    Description: Whether or not the current client has access to the message details feature - the same rules as the message list feature.
    Returns: WPAccessResult
     */
    public static WPAccessResult accessResultForMessageDetails() {
        // Details share the list's rules exactly. Changing the list checks changes details access
        // too.
        return accessResultForMessageList();
    }

    /*
    Method: makeMessageDetailsIntent
    Description: Creates a new intent for access to the message details feature.
    Returns: Intent
    */
    public static Intent makeMessageDetailsIntent(@NonNull Context context, @NonNull String messageId) {
        if (accessResultForMessageDetails() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            // The message id is passed on unchecked; an unknown id is not caught here.
            return MessagesActivity.makeIntent(context, messageId);
        }
    }

    /*
    Method: accessResultForComposeMessage
    Description: Whether or not the client has access to the compose message (medical advice) feature.
    Returns: WPAccessResult
     */
    public static WPAccessResult accessResultForComposeMessage() {
        if (!TextViewUtils.isAuthenticated()) {
            // Compose is gated by GET_MEDICAL_ADVICE, not MESSAGES_LIST. Composing can therefore
            // be allowed while the list is not, and the reverse.
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!SpringboardFeature.GET_MEDICAL_ADVICE.isServerSupported()){
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!SpringboardFeature.GET_MEDICAL_ADVICE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /*
    Method: accessResultForComposeCustomerServiceMessage
    Description: Whether or not the client has access to the compose customer service message feature.
    Returns: WPAccessResult
     */
    public static WPAccessResult accessResultForComposeCustomerServiceMessage() {
        if (!TextViewUtils.isAuthenticated()) {
            // Customer service messages have their own gate, GET_CUSTOMER_SERVICE, independent of
            // medical advice and the message list.
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!SpringboardFeature.GET_CUSTOMER_SERVICE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!SpringboardFeature.GET_CUSTOMER_SERVICE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /*
    Method: makeComposeMessageIntent
    Description: Creates a new intent to access the compose message activity.  Allows editing the list of providers.
    Returns: Intent
    */
    public static Intent makeComposeMessageIntent(@NonNull Context context) {
        if (accessResultForComposeMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            // Opens a medical advice message with no preset recipient, so the provider list stays
            // editable.
            return ComposeActivity.makeIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
        }
    }

    /*
    Method: makeComposeMessageIntent
    Description: Creates a new intent to access the compose message activity.  Allows sending a message to a given provider.
    Returns: Intent
    */
    public static Intent makeComposeMessageIntent(@NonNull Context context, @NonNull IWPProvider wpProvider) {
        // The provider overload uses the same medical advice access rule as the unaddressed
        // compose intent.
        if (accessResultForComposeMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            // The message is addressed to the given provider.
            return ComposeActivity.makeIntentForProvider(context, wpProvider);
        }
    }

    /*
    Method: makeComposeCustomerServiceMessageIntent
    Description: Creates a new intent to access the compose customer service activity.
    Returns: Intent
     */
    public static Intent makeComposeCustomerServiceMessageIntent(@NonNull Context context) {
        // This is checked against the customer service rule, not the medical advice one. One kind
        // of compose may be allowed while the other returns null.
        if (accessResultForComposeCustomerServiceMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return ComposeActivity.makeIntent(context, Message.MessageType.kMessageTypeCustomerService);
        }
    }
}
