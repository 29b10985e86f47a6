/*
 * Shows one row for each kind of notification, with a checkbox for each delivery option, and posts
 * the checked options back to the server. The data comes from the intent extras when the screen is
 * opened with loaded preferences, from saved state after recreation, or otherwise from a request
 * in prepareData. hasData and isLoading report which of these states the screen is in through
 * overrides of TitledMyChartActivity. Checkbox changes edit the Preference objects in _preferences
 * directly, so save only has to serialize that list. The contact line appears only when the intent
 * carried an email or a phone number.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPUpdateNotificationPreferencesAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The account's notification preferences: for each kind of notification, the ways it is delivered.
 * Opened from the account settings with the loaded preferences, or from the alert that asks the
 * user to review them (which also shows the contact details the server has).
 */
public class NotificationPreferencesActivity extends TitledMyChartActivity
{
    /**
     * These keys serve both as intent extras and as keys in the saved-state bundle.
     */
    private static final String EXTRA_PREFERENCES = "NotificationPreferencesActivity#preferences";
    private static final String EXTRA_OPTIONS = "NotificationPreferencesActivity#options";
    private static final String EXTRA_EMAIL = "NotificationPreferencesActivity#email";
    private static final String EXTRA_PHONE = "NotificationPreferencesActivity#phone";

    private ArrayList<GetPatientPreferencesResponse.Preference> _preferences;
    private ArrayList<String> _options;
    private boolean _loading;
    private LinearLayout _list;

    /**
     * Opens the screen with preferences already loaded.
     */
    public static Intent createIntent(@NonNull Context context, ArrayList<GetPatientPreferencesResponse.Preference> preferences,
                                      ArrayList<String> options)
    {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        // This overload passes loaded lists, so prepareData makes no request; the alert overload
        // passes only contact details, so the screen loads the preferences itself.
        intent.putParcelableArrayListExtra(EXTRA_PREFERENCES, preferences);
        intent.putStringArrayListExtra(EXTRA_OPTIONS, options);
        return intent;
    }

    /**
     * Opens the screen from the alert; the preferences are loaded by the screen.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull IWPUpdateNotificationPreferencesAlert alert)
    {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        intent.putExtra(EXTRA_EMAIL, alert.getEmail());
        intent.putExtra(EXTRA_PHONE, alert.getPhoneNumber());
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_notification_preferences;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        super.onInitialize(savedInstanceState);
        // Both stay null when the screen is opened from the alert intent.
        _preferences = getIntent().getParcelableArrayListExtra(EXTRA_PREFERENCES);
        _options = getIntent().getStringArrayListExtra(EXTRA_OPTIONS);
    }

    @Override
    protected void setupViews()
    {
        setTitle(R.string.wp_notification_preferences_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        _list = findViewById(R.id.wp_notification_preferences_list);

        TextView contact = findViewById(R.id.wp_notification_preferences_contact);
        String email = getIntent().getStringExtra(EXTRA_EMAIL);
        String phone = getIntent().getStringExtra(EXTRA_PHONE);
        // The line is hidden only when both values are empty. If only one is present, the other
        // fills its placeholder as an empty string.
        if (TextUtil.isEmpty(email) && TextUtil.isEmpty(phone))
        {
            contact.setVisibility(View.GONE);
        }
        else
        {
            contact.setText(getString(R.string.wp_notification_preferences_contact,
                    TextUtil.nullToEmpty(email), TextUtil.nullToEmpty(phone)));
        }

        Button save = findViewById(R.id.wp_notification_preferences_save_button);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
    }

    @Override
    protected void prepareData()
    {
        // Preferences that are already present, from the intent or from restored state, need no
        // request.
        if (_preferences != null)
        {
            return;
        }
        _loading = true;
        AccountSettingsHelper.loadPreferences(new AccountSettingsHelper.PreferencesCallback()
        {
            @Override
            public void onPreferencesLoaded(GetPatientPreferencesResponse response)
            {
                _loading = false;
                // Both lists are taken from the same response, so the rows and the options always
                // match.
                _preferences = response.getPreferences();
                _options = response.getOptions();
                refreshState();
                onDataLoaded();
            }

            @Override
            public void onPreferencesNotLoaded(ServiceResponse errorResponse)
            {
                _loading = false;
                handleServiceError(errorResponse, true);
            }
        });
    }

    @Override
    protected void onDataLoaded()
    {
        // Clearing first keeps a redraw from adding a second set of rows.
        _list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final GetPatientPreferencesResponse.Preference preference : _preferences)
        {
            View row = inflater.inflate(R.layout.wp_notification_preference_row, _list, false);
            ((TextView) row.findViewById(R.id.wp_notification_preference_name)).setText(preference.getName());
            LinearLayout optionsView = row.findViewById(R.id.wp_notification_preference_options);
            // Every preference gets a box for every option; three kinds of notification with two
            // options each make six boxes.
            for (final String option : _options)
            {
                CheckBox box = new CheckBox(this);
                box.setText(option);
                // The checked state is set before the listener is attached, so drawing the boxes
                // does not call setEnabled.
                box.setChecked(preference.isEnabled(option));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // This edits the shared Preference in place; the same objects are later
                        // serialized by save and put into saved state.
                        preference.setEnabled(option, isChecked);
                    }
                });
                optionsView.addView(box);
            }
            _list.addView(row);
        }
    }

    /**
     * Sends the preferences to the server; the screen closes with RESULT_OK once they are saved.
     */
    private void save()
    {
        // The progress indicator is shown before the request, and every outcome below hides it.
        showProgress(getString(R.string.wp_notification_preferences_saving));
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onResponse(String response)
            {
                hideProgress();
                // The body is lowercased before the check, so a body holding
                // "<Success>True</Success>" becomes "<success>true</success>" and matches
                // ">true<".
                if (response != null && response.toLowerCase().contains(">true<"))
                {
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    // Any other body, including null, shows the failure alert and leaves the
                    // screen open with the user's edits intact.
                    showAlert(getString(R.string.wp_notification_preferences_save_failed), "", false);
                }
            }

            @Override
            public void onError(ServiceResponse response)
            {
                hideProgress();
                handleServiceError(response, false);
            }
        });
        try
        {
            // Only each preference's ID and its enabled options are sent, not its name. A
            // preference with Email and Push checked becomes a Preference element holding an ID
            // and an EnabledOptions element with two Option children.
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            builder.startDocument();
            builder.startElement("SetPatientPreferencesRequest");
            for (GetPatientPreferencesResponse.Preference preference : _preferences)
            {
                builder.startElement("Preference");
                builder.addElement("ID", preference.getId());
                builder.startElement("EnabledOptions");
                for (String option : preference.getEnabledOptions())
                {
                    builder.addElement("Option", option);
                }
                builder.endElement("EnabledOptions");
                builder.endElement("Preference");
            }
            builder.endElement("SetPatientPreferencesRequest");
            builder.endDocument();
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            request.executePost("setPatientPreferences", builder.toString());
        }
        catch (IOException e)
        {
            // An IOException here means nothing was sent, so the progress indicator is hidden and
            // the failure alert is shown.
            hideProgress();
            showAlert(getString(R.string.wp_notification_preferences_save_failed), "", false);
        }
    }

    @Override
    protected boolean hasMenu()
    {
        return false;
    }

    @Override
    protected boolean hasData()
    {
        // Both lists are required, because onDataLoaded loops over both of them.
        return _preferences != null && _options != null;
    }

    @Override
    protected boolean isLoading()
    {
        return _loading;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // Nothing is saved while the preferences are missing, so a screen recreated during a load
        // has only what its intent carried.
        if (_preferences != null)
        {
            outState.putParcelableArrayList(EXTRA_PREFERENCES, _preferences);
            outState.putStringArrayList(EXTRA_OPTIONS, _options);
        }
    }

    @Override
    protected void loadState(Bundle savedInstanceState)
    {
        // The key check leaves the intent's values in place when the bundle holds no saved
        // preferences.
        if (savedInstanceState.containsKey(EXTRA_PREFERENCES))
        {
            _preferences = savedInstanceState.getParcelableArrayList(EXTRA_PREFERENCES);
            _options = savedInstanceState.getStringArrayList(EXTRA_OPTIONS);
        }
    }
}
