/*
 * Loads the organization list through LoginOrganizations and shows it as a multiple-choice list,
 * with the organizations saved before already checked. Done saves the checked ones and returns
 * them to the login screen in an intent. The _servers list is the state all the hooks share:
 * prepareData fills it, onDataLoaded and finishWithSelection read it by position, and
 * saveState/loadState carry it across recreation. Because of this, a restored, non-empty list is
 * never fetched again.
 */
package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the organizations shown on the login screen, from the phone book (or the
 * custom server XML). The chosen ones are saved, in list order, and returned to the login screen.
 */
public class PreferredProvidersActivity extends PreLoginMyChartActivity
{
    /**
     * Bundle key under which the loaded servers are kept across recreation.
     */
    private static final String STATE_SERVERS = "PreferredProvidersActivity#servers";

    /**
     * List positions map one-to-one onto this list, so checked positions index straight into it.
     */
    private final ArrayList<WebServer> _servers = new ArrayList<>();
    /**
     * Reported through isLoading while the fetch is running; cleared on both success and error.
     */
    private boolean _loading;
    private ListView _list;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_preferred_providers);
        setTitle(R.string.wp_preferred_providers_title);
    }

    @Override
    protected void setupViews()
    {
        loadingContainer = findViewById(R.id.Loading_Container);
        _list = findViewById(R.id.wp_preferred_providers_list);
        // Multiple choice lets getCheckedItemPositions report every checked row when Done is
        // pressed.
        _list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Button done = findViewById(R.id.wp_preferred_providers_done_button);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWithSelection();
            }
        });
    }

    @Override
    protected void prepareData()
    {
        // Servers already restored by loadState or an earlier fetch are reused, so no request is
        // made.
        if (!_servers.isEmpty())
        {
            return;
        }
        _loading = true;
        LoginOrganizations.getWebServers(this, new LoginOrganizations.WebServerCallback()
        {
            @Override
            public void onSuccess(PagedResult<WebServer> webServerPagedResult)
            {
                _loading = false;
                // Cleared before adding so a second callback replaces the list rather than
                // duplicating rows.
                _servers.clear();
                _servers.addAll(webServerPagedResult.getItems());
                // refreshState runs first so the loading view is updated before the list is
                // filled.
                refreshState();
                onDataLoaded();
            }

            @Override
            public void onError(ServiceResponse response)
            {
                _loading = false;
                handleServiceError(response, true);
            }
        });
    }

    @Override
    protected void onDataLoaded()
    {
        List<String> names = new ArrayList<>();
        for (WebServer server : _servers)
        {
            names.add(server.getDisplayName());
        }
        // Rows are built in _servers order, which keeps row i equal to _servers.get(i).
        _list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        // The organizations saved before start out chosen.
        List<String> savedIds = LoginPreferences.getWebServerUrls(this);
        for (int i = 0; i < _servers.size(); i++)
        {
            // Every row is set explicitly, so rows whose org ID is not in the saved list are
            // unchecked.
            _list.setItemChecked(i, savedIds.contains(_servers.get(i).getOrgId()));
        }
    }

    /**
     * Saves the chosen organizations and returns them; the last one chosen in the list is selected.
     */
    private void finishWithSelection()
    {
        ArrayList<WebServer> selected = new ArrayList<>();
        // The loop runs over _servers rather than the sparse array, so the returned servers stay
        // in list order.
        SparseBooleanArray checked = _list.getCheckedItemPositions();
        for (int i = 0; i < _servers.size(); i++)
        {
            if (checked != null && checked.get(i))
            {
                selected.add(_servers.get(i));
            }
        }
        // Saved before returning, so the next visit pre-checks exactly this selection.
        LoginPreferences.saveWebServers(selected);

        // The index points at the last chosen server. For example, three chosen gives 2, and none
        // chosen gives max(0, -1) = 0 with an empty list.
        Intent data = LoginActivity.createIntent(this, Math.max(0, selected.size() - 1), selected);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected boolean hasData()
    {
        return !_servers.isEmpty();
    }

    @Override
    protected boolean isLoading()
    {
        return _loading;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        outState.putParcelableArrayList(STATE_SERVERS, _servers);
    }

    @Override
    protected void loadState(Bundle savedInstanceState)
    {
        ArrayList<WebServer> servers = savedInstanceState.getParcelableArrayList(STATE_SERVERS);
        // A missing entry leaves the current list untouched, so prepareData will fetch.
        if (servers != null)
        {
            _servers.clear();
            _servers.addAll(servers);
        }
    }
}
