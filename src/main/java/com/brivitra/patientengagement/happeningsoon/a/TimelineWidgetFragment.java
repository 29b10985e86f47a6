/*
 * Shows a timeline of schedule groups held by a delegate that arrives in the fragment arguments,
 * with loading, list and error states. onCreateView reads the delegate and builds the adapter.
 * onViewCreated wires the views, shows the loading view with the list hidden, and asks the
 * delegate to load through confirmAction with a success callback and a failure callback. On
 * success with data, the adapter measures a common row height, refreshes, and scrolls past the
 * leading active groups. Empty data or a failure shows an error message instead; after a failure
 * the list stays hidden.
 */
package com.brivitra.patientengagement.happeningsoon.a;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonSection;
import com.brivitra.patientengagement.happeningsoon.model2.HappeningSoonGroup;

import java.util.ArrayList;

/**
*Fragment class for timeline widget
*/
public class TimelineWidgetFragment extends Fragment {

    private RecyclerView recyclerView;
    private View loadingView;
    private TextView errorLabel;
    private HappeningSoonSection delegate;
    private TimelineAdapter adapter;
    /**
     * The container passed to onCreateView, used as the parent for measuring rows; it may be null,
     * and then no measuring happens.
     */
    private ViewGroup rootContainer;

    /**
     * Prefers a parent fragment acting as host, then the context, and returns null when neither is
     * one.
     */
    @Nullable
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }
        else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    /**
     * Stores both values as parcelables under fixed keys. Only the delegate key is read back, in
     * onCreateView.
     */
    public static TimelineWidgetFragment newInstance(EncounterContext encounterContext, HappeningSoonSection delegate) {
        TimelineWidgetFragment tf = new TimelineWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(".happeningSoon.TimelineWidgetFragment#EncounterContext", encounterContext);
        args.putParcelable(".happeningSoon.TimelineWidgetFragment#Delegate", delegate);
        tf.setArguments(args);
        return tf;
    }

    private void showError(String errorString){
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText(errorString);
    }

    /**
     * The delegate performs the load and then runs exactly one of the two callbacks, which drive
     * the view state.
     */
    private void loadTimeline(){

        delegate.confirmAction(new Runnable() {
            @Override
            public void run() {
                onTimelineLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                onTimelineLoadFailed();
            }
        }, getContext());
    }

    private void onTimelineLoadFailed(){
        hideLoading();

        // An error is shown only when a host exists, the host declines to handle the failure, and
        // a context is attached. With no host, the fragment only hides the loading view.
        if(getComponentHost() != null && !(getComponentHost().handleWebServiceTaskFailed(null)) &&
                getContext() != null){
            showError(getContext().getString(R.string.wp_generic_servererror));
        }
    }

    private void onTimelineLoaded(){
        hideLoading();
        showRecycler();
        // An empty or missing result still shows the list, now empty, along with the empty
        // schedule message.
        if(delegate.getItems() == null || delegate.getItems().size() <= 0) {
            if (getContext() != null) {
                showError(getString(R.string.wp_happening_soon_empty_schedule));
            }
        } else {
            hideError();
            // Measuring comes before the refresh so that every row bound by notifyDataSetChanged
            // gets the final common height.
            adapter.measureMaxItemHeight(rootContainer);
            refreshAdapter();
            scrollToCurrentSection();
        }
    }

    private void refreshAdapter(){
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Scrolls to the first item after the leading run of active groups. With groups active (3
     * items), active (2) and inactive (4), the position is 5. If every group is active, the
     * position equals the total item count.
     */
    private void scrollToCurrentSection() {
        if (delegate != null && delegate.getItems() != null) {
            ArrayList<HappeningSoonGroup> sections =  delegate.getItems();

            if(sections.size() <= 0) return;

            int position = 0;
            int index = 0;
            // The walk stops at the first null or inactive group, so active groups that come later
            // are not counted.
            while(index < sections.size() && sections.get(index) != null && sections.get(index).getActive()) {
                position += sections.get(index).getItems().size();
                index++;
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // The target row is placed 60 dp, converted to pixels, from the list's leading edge.
            if(getContext() != null && getContext().getResources() != null)
                layoutManager.scrollToPositionWithOffset(position, (int) UiUtil.convertDPtoPX(getContext(),60));
        }
    }

    private void hideError(){
        errorLabel.setVisibility(View.GONE);
    }

    private void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }
    private void hideLoading(){
        loadingView.setVisibility(View.GONE);
    }

    private void hideRecycler(){
        recyclerView.setVisibility(View.GONE);
    }
    private void showRecycler(){
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.timeline_widget_fragment, container, false);

        rootContainer = container;

        Bundle args = getArguments();

        // Missing arguments are treated as a setup error and throw, since no delegate can be read.
        if(args == null){
            throw new IllegalStateException("No delegate for the Timeline Widget");
        }

        delegate = args.getParcelable(".happeningSoon.TimelineWidgetFragment#Delegate");

        // Passing the host and context here means the adapter keeps whatever was attached at view
        // creation.
        adapter = new TimelineAdapter(delegate, getComponentHost(), getContext());

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.timeline_loading);
        errorLabel = view.findViewById(R.id.timeline_error_label);
        recyclerView = view.findViewById(R.id.timeline_recycler_view);
        recyclerView.setAdapter(adapter);
        // Items run horizontally and in non-reversed order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //Hide the recycler view until we have had a chance to measure all the items
        showLoading();
        hideRecycler();

        //Start loading the timeline data
        loadTimeline();
    }
}
