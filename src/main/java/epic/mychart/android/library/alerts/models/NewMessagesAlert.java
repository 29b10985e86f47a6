/*
 * Models a new-messages alert that stores the message subject, the provider name and a message id,
 * all read from the alert info when the alert is built. The display text picks one of four plural
 * resources. The detailed form with provider and subject is used only when both are non-empty;
 * otherwise a count-only form is used. Each form has a variant that adds the patient nickname when
 * the patient name should be shown. Tapping opens a single message when the count is exactly 1,
 * and the messages list otherwise.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewMessagesAlert;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * An IAlert implementation for new messages.
 */
public class NewMessagesAlert extends BaseAlert implements IWPNewMessagesAlert {
    /**
     * Taken from the alert info's KEY value. It is used only to open a single message in
     * getIntent.
     */
    private String messageId;
    private String messageSubject;
    private String providerName;

    /**
     * Constructs a new NewMessagesAlert from a DummyAlert.
     */
    public NewMessagesAlert(@NonNull DummyAlert dA) {
        super(dA);

        messageSubject = dA.getAlertInfo().getSubject();
        providerName = dA.getAlertInfo().getProviderName();
        messageId = dA.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    public String getProviderName() { return providerName; }

    @Override
    public String getMessageSubject() {
        return messageSubject;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();
        String message;
        // The detailed wording needs both the subject and the provider to be non-empty. If either
        // is missing, both are left out. For example, a subject with an empty provider and a count
        // of 2 gives the count-only resource with arguments (2), or (nickname, 2) when the patient
        // is named.
        if (TextUtil.isEmpty((CharSequence) getMessageSubject()) || TextUtil.isEmpty((CharSequence) getProviderName())) {
            if (TextViewUtils.shouldShowPatientName(getPatientAccess())) {
                message = context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt_2010, count, getPatientAccess().getNickname(), count);
            } else {
                message = context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_2010, count, count);
            }
        } else {
            if (TextViewUtils.shouldShowPatientName(getPatientAccess())) {
                // Argument order is nickname, provider, subject, count. The count is also passed
                // before them to choose the plural form.
                message = context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt, count, getPatientAccess().getNickname(), getProviderName(), getMessageSubject(), count);
            } else {
                message = context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage, count, getProviderName(), getMessageSubject(), count);
            }
        }
        return message;
    }

    @Override
    protected boolean isEnabled() {
        // Returns false unconditionally, so this alert's enabled state does not depend on server
        // feature support.
        return false;
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        Intent msgIntent = null;

        // Only with exactly one message is the stored id used to target that message's detail
        // screen.
        if (getCount() == 1) {
            // Count == 1 means we can link directly to the message detail activity
            msgIntent = MessagesActivity.createIntent(context, getMessageId(), this);
        }

        // Reached when the count is not 1, or when the detail factory returned null. In either
        // case the list intent becomes the result, so this method returns null only if that second
        // factory does.
        if (msgIntent == null) {
            // In high count cases or if the app fails to find the appropriate message ID, link to the inbox
            msgIntent = MessagesActivity.createIntent(context, this);
        }

        return msgIntent;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }


    @Override
    public boolean isNavigable() {
        return false;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_messages;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.MESSAGES_LIST.getBitmap();
    }
}
