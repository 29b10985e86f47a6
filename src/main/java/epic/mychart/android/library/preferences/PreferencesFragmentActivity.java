/*
 * Shows a preference screen built in code, with two text fields and one action row, inside an
 * activity that only hosts it. The text fields store what is typed in the preference manager's
 * shared preferences, under keys taken from string resources. The action row writes a flag through
 * PreferenceStore. When the activity pauses it calls PreferenceStore.refresh, so values changed
 * here are read again before later screens use them.
 */
package epic.mychart.android.library.preferences;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * The app's preferences: the custom server (a server URL, or the URL of a server list XML) and the
 * custom phone book that the organization list is loaded from, and a way to choose the
 * organizations again on the next login screen. They are kept in the same preferences that
 * PreferenceStore reads.
 */
public class PreferencesFragmentActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_preferences_title);
        // On recreation the framework restores the fragment itself, and adding it again would put
        // a second copy on top.
        if (savedInstanceState == null)
        {
            // The platform fragment manager is used because PreferenceFragment is a platform
            // fragment, not an AndroidX one.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Values written by the preference screen are read by the next screens.
        PreferenceStore.refresh(this);
    }

    /**
     * The preference rows.
     */
    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The screen is built in code rather than from XML, and the rows appear in the order
            // they are added.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

            EditTextPreference customServer = new EditTextPreference(getActivity());
            // The key ties the typed value to its stored preference; changing the string changes
            // where the value is saved and read.
            customServer.setKey(getString(R.string.wp_key_preferences_custom_server));
            customServer.setTitle(R.string.wp_preferences_custom_server);
            customServer.setSummary(R.string.wp_preferences_custom_server_summary);
            screen.addPreference(customServer);

            EditTextPreference phoneBook = new EditTextPreference(getActivity());
            phoneBook.setKey(getString(R.string.wp_key_preferences_custom_phone_book));
            phoneBook.setTitle(R.string.wp_preferences_custom_phone_book);
            phoneBook.setSummary(R.string.wp_preferences_custom_phone_book_summary);
            screen.addPreference(phoneBook);

            Preference resetOrganizations = new Preference(getActivity());
            resetOrganizations.setTitle(R.string.wp_preferences_reset_organizations);
            resetOrganizations.setSummary(R.string.wp_preferences_reset_organizations_summary);
            resetOrganizations.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The login screen opens the organization list once on its next start.
                    PreferenceStore.putBoolean(TextViewUtils.getResetOrganizationsKey(), true);
                    // The summary changes so the tap visibly takes effect; returning true marks
                    // the click as handled.
                    preference.setSummary(R.string.wp_preferences_reset_organizations_done);
                    return true;
                }
            });
            screen.addPreference(resetOrganizations);

            setPreferenceScreen(screen);
        }
    }
}
