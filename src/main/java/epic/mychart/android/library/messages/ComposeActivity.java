/*
 * Builds the intents that open the compose screen, carrying the message kind as an enum name plus
 * an optional provider id and name or an organization, and reads them back in onInitialize.
 * setupViews titles the screen by the kind, shows the recipient line and wires the Send button to
 * send. send checks the form, posts the message through MessageRepository.sendMessage and drives
 * the sending indicator through setSending. The mIsSending flag is what isLoading and onDataLoaded
 * report, so the base activity and the indicator agree while a request is out.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IMessageComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Writes and sends a new message: a medical advice question, optionally to a given provider or
 * another organization, or a customer service question. Once sent, the Sent list is told to
 * reload (action {@link #ACTION_MESSAGE_SENT}) and the screen closes with RESULT_OK.
 */
public class ComposeActivity extends TitledMyChartActivity {

    /**
     * The local broadcast sent once a message has been sent.
     */
    public static final String ACTION_MESSAGE_SENT = "epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT";

    /**
     * The extra that holds the kind of message, as the name of a {@link Message.MessageType}.
     */
    private static final String EXTRA_MESSAGE_TYPE = "extras_messagetype";
    /**
     * The provider id and name are only ever set together, by makeIntentForProvider; the
     * organization travels as a parcelable OrganizationInfo.
     */
    private static final String EXTRA_PROVIDER_ID = "epic.mychart.android.library.messages.ComposeActivity#providerId";
    private static final String EXTRA_PROVIDER_NAME = "epic.mychart.android.library.messages.ComposeActivity#providerName";
    private static final String EXTRA_ORGANIZATION = "epic.mychart.android.library.messages.ComposeActivity#organization";

    /**
     * Read from the intent in onInitialize and again from saved state in loadState; defaults to
     * medical advice when the extra is missing or empty.
     */
    private Message.MessageType mType;
    private String mProviderId;
    private OrganizationInfo mOrganization;
    private EditText mSubject;
    private EditText mBody;
    private Button mSendButton;
    private View mSending;
    /**
     * True from the Send tap until the server replies; the Send button is disabled for that time.
     */
    private boolean mIsSending;

    /**
     * Writes a message of the given kind.
     */
    public static Intent makeIntent(Context context, Message.MessageType type) {
        Intent intent = new Intent(context, ComposeActivity.class);
        // MessageType declares no toString, so this is the constant's name, which valueOf in
        // onInitialize turns back into the constant.
        intent.putExtra(EXTRA_MESSAGE_TYPE, type.toString());
        return intent;
    }

    /**
     * Same as {@link #makeIntent(Context, Message.MessageType)}.
     */
    public static Intent newIntent(Context context, Message.MessageType type) {
        return makeIntent(context, type);
    }

    /**
     * Writes a message of the given kind to another organization.
     */
    public static Intent newIntentForOrganization(Context context, Message.MessageType type, OrganizationInfo organization) {
        Intent intent = makeIntent(context, type);
        // Only the organization is added; the provider extras stay unset, so the recipient line
        // falls back to the organization's name.
        intent.putExtra(EXTRA_ORGANIZATION, organization);
        return intent;
    }

    /**
     * Writes a medical advice message to a provider.
     */
    public static Intent makeIntentForProvider(Context context, IWPProvider provider) {
        return makeIntentForProvider(context, provider.getId(), provider.getName());
    }

    /**
     * Writes a medical advice message to a provider.
     */
    public static Intent makeIntent(Context context, Provider provider) {
        return makeIntentForProvider(context, provider);
    }

    /**
     * Writes a medical advice message to a provider of a component.
     */
    public static Intent makeIntent(Context context, IMessageComponentAPI.IMessageProvider provider) {
        return makeIntentForProvider(context, provider.getId(), provider.getName());
    }

    private static Intent makeIntentForProvider(Context context, String providerId, String providerName) {
        // Messages to a provider always go as medical advice.
        Intent intent = makeIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
        intent.putExtra(EXTRA_PROVIDER_ID, providerId);
        intent.putExtra(EXTRA_PROVIDER_NAME, providerName);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_msg_compose;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        Intent intent = getIntent();
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        // An empty or missing extra means medical advice; a name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        mType = TextUtil.isEmpty(type) ? Message.MessageType.kMessageTypeMedicalAdvice : Message.MessageType.valueOf(type);
        mProviderId = intent.getStringExtra(EXTRA_PROVIDER_ID);
        // Null when the intent carries no organization, and send then passes a null organization
        // id.
        mOrganization = intent.getParcelableExtra(EXTRA_ORGANIZATION);
    }

    @Override
    protected void setupViews() {
        setTitle(PatientContext2.getTypeName(this, mType == Message.MessageType.kMessageTypeCustomerService
                ? PatientContext2.InstructionType.CustSvcType
                : PatientContext2.InstructionType.MedAdviceType));

        TextView recipient = findViewById(R.id.wp_compose_recipient);
        String providerName = getIntent().getStringExtra(EXTRA_PROVIDER_NAME);
        // A provider name wins over the organization's name; with neither, the recipient line is
        // hidden rather than showing an empty To.
        if (!TextUtil.isEmpty(providerName)) {
            recipient.setText(getString(R.string.wp_msg_detail_to, providerName));
        } else if (mOrganization != null && !TextUtil.isEmpty(mOrganization.getName())) {
            recipient.setText(getString(R.string.wp_msg_detail_to, mOrganization.getName()));
        } else {
            recipient.setVisibility(View.GONE);
        }

        mSubject = findViewById(R.id.wp_compose_subject);
        mBody = findViewById(R.id.wp_compose_body);
        mSending = findViewById(R.id.wp_compose_sending);
        mSendButton = findViewById(R.id.wp_compose_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // Trimmed first, so a subject or body of only spaces counts as missing, and the trimmed
        // text is what gets sent.
        String subject = mSubject.getText().toString().trim();
        String body = mBody.getText().toString().trim();
        if (subject.isEmpty() || body.isEmpty()) {
            AlertDialogHelper.showAlert(this, 0, R.string.wp_msg_compose_missing);
            return;
        }

        // Set before the request so the button is disabled at once and a second tap can't send the
        // same message twice.
        setSending(true);
        // An empty provider id is treated like null by the repository, so no ProviderID element is
        // written for it.
        MessageRepository.sendMessage(mType, mProviderId, mOrganization == null ? null : mOrganization.getId(), subject, body,
                new MessageRepository.MessageActionCallback() {
                    @Override
                    public void onSuccess() {
                        setSending(false);
                        // Broadcast before finish, through LocalBroadcastManager, so it reaches
                        // only receivers in this app's process.
                        LocalBroadcastManager.getInstance(ComposeActivity.this).sendBroadcast(new Intent(ACTION_MESSAGE_SENT));
                        Toast.makeText(ComposeActivity.this, R.string.wp_msg_compose_sent, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(ServiceResponse error) {
                        // Re-enables Send and leaves the subject and body as typed, so the user
                        // can retry after the alert.
                        setSending(false);
                        AlertDialogHelper.showAlert(ComposeActivity.this, 0, R.string.wp_generic_servererror);
                    }
                });
    }

    /**
     * Keeps the flag, the sending view and the Send button in step; every change of the sending
     * state goes through here.
     */
    private void setSending(boolean sending) {
        mIsSending = sending;
        mSending.setVisibility(sending ? View.VISIBLE : View.GONE);
        mSendButton.setEnabled(!sending);
    }

    @Override
    protected void prepareData() {
        // A new message has nothing to load; the form shows at once.
        onDataLoaded();
    }

    @Override
    protected void onDataLoaded() {
        // Mirrors the flag into the sending view, as setSending does, without touching the button.
        mSending.setVisibility(mIsSending ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isLoading() {
        return mIsSending;
    }

    /**
     * Keeps the kind of message; the subject and body are kept by their views.
     */
    @Override
    protected void saveState(Bundle outState) {
        // Stored under the same key as the intent extra, so loadState reads it back with the same
        // name-to-constant step.
        outState.putString(EXTRA_MESSAGE_TYPE, mType.toString());
    }

    @Override
    protected void loadState(Bundle savedInstanceState) {
        String type = savedInstanceState.getString(EXTRA_MESSAGE_TYPE);
        // An empty saved value leaves the type that onInitialize read from the intent.
        if (!TextUtil.isEmpty(type)) {
            mType = Message.MessageType.valueOf(type);
        }
    }
}
