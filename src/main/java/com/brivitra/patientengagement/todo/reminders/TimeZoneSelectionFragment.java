/*
 * Fetches the list of selectable zone titles from the to-do web service each time its view is
 * created. It shows a spinner meanwhile and an error text on failure, then fills a single-choice
 * list. Each row's label comes from a TimeZoneOption made from the title. The options are kept in
 * a list parallel to the adapter, so a clicked position maps back to its option. A pick is passed
 * to the target fragment set in newInstance, then the back stack is popped to return to it.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the time zones the patient may pick for task reminders, from the server's list, with the
 * current reminder zone checked. Picking a zone hands it to the reminder schedule screen and goes
 * back to it.
 */
public class TimeZoneSelectionFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle key for the zone shown checked; read back by getCurrent.
     */
    private static final String KEY_CURRENT = "ToDo.reminders.TimeZoneSelectionFragment.current";

    /**
     * Same order and size as the adapter's labels; onItemClick relies on one position indexing
     * both.
     */
    private final List<TimeZoneOption> options = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private View loadingView;
    private TextView errorView;

    /**
     * @param patientContext The patient's session information.
     * @param host The reminder schedule screen that receives the picked zone.
     * @param current The current reminder zone, which is shown checked.
     */
    public static Fragment newInstance(PatientContext patientContext, ManageScheduleHostFragment host, TimeZoneOption current) {
        TimeZoneSelectionFragment fragment = new TimeZoneSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putParcelable(KEY_CURRENT, current);
        fragment.setArguments(args);
        // The host is held as the target fragment, not in the bundle, so the pick is delivered by
        // a direct call on it.
        fragment.setTargetFragment(host, 0);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Nullable
    private TimeZoneOption getCurrent() {
        // Null when no zone was passed; then no row is checked.
        return getArguments() != null ? (TimeZoneOption) getArguments().getParcelable(KEY_CURRENT) : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_todo_time_zone_selection_fragment, container, false);
        listView = root.findViewById(R.id.wp_time_zone_selection_list);
        loadingView = root.findViewById(R.id.wp_time_zone_selection_loading);
        errorView = root.findViewById(R.id.wp_time_zone_selection_error);
        // Starts empty and is filled when the list arrives; the single-choice row layout shows the
        // mark that setItemChecked sets.
        adapter = new ArrayAdapter<>(root.getContext(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        // Needed for onPrepareOptionsMenu to be called, where the menu is emptied.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the views loadTimeZones touches are already set.
        loadTimeZones();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_time_zone_selection_title);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Removes every item, including those added by the activity or other fragments, while this
        // picker is shown.
        menu.clear();
    }

    private void loadTimeZones() {
        // Without a patient the error text shows and nothing is requested.
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            showError();
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        ToDoServiceProvider.getService().getTimeZoneList(getPatientContext())
                .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.TimeZoneList>() {
                    @Override
                    public void onWebServiceComplete(ServiceResponses.TimeZoneList result) {
                        showTimeZones(result.getTimeZones());
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showError();
                    }
                })
                .run();
    }

    private void showTimeZones(List<String> titles) {
        // The reply can arrive after the view is gone; it is then dropped.
        if (getView() == null) {
            return;
        }
        options.clear();
        // Both lists are cleared together to keep their indexes aligned.
        adapter.clear();
        TimeZoneOption current = getCurrent();
        int checked = -1;
        if (titles != null) {
            for (String title : titles) {
                TimeZoneOption option = new TimeZoneOption(title);
                if (option.equals(current)) {
                    // Taken before the add, so it is the index the option is about to get: with
                    // [A, B, C] and current B, checked is 1. A later equal title would override an
                    // earlier one.
                    checked = options.size();
                }
                options.add(option);
                // The label is the option's daylight name followed by the raw title in
                // parentheses.
                adapter.add(option.getDaylightName() + " (" + title + ")");
            }
        }
        adapter.notifyDataSetChanged();
        // Stays -1, with nothing checked, when the current zone is not in the list or the list is
        // null.
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
        }
        // The error view stays hidden, as loadTimeZones left it.
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void showError() {
        if (getView() == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions with no matching option are ignored, and the screen stays open.
        if (position < 0 || position >= options.size()) {
            return;
        }
        Fragment target = getTargetFragment();
        // Any other target, or none, receives nothing, but the screen still goes back.
        if (target instanceof ManageScheduleHostFragment) {
            ((ManageScheduleHostFragment) target).onTimeZoneSelected(options.get(position));
        }
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
