/*
 * Shows the progress screen: a header with the range selector and arc, a list of category tiles
 * and a themed background animation. Data comes from the parent fragment, which must implement
 * ProgressHost, and only results for the selected range reach the adapter. onSegmentSelected
 * switches ranges from the segmented control and shows cached data plus any pending error.
 * onDataLoaded and onDataError take the per-range load callbacks and mark the header with true
 * when the round's third response arrives. onResume asks the host to refresh and either marks the
 * header false or shows the cached result, depending on whether the host reports complete.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ProgressData;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;

/**
 * Displays tiles for task totals for a specified date range
 */
public class ProgressFragment extends Fragment implements ProgressAdapter.ProgressCountProvider,
        SegmentedControl.SegmentedControlListener {

    /**
     * Calls the fragment makes on its parent; getTotal backs the tile counts and takeError
     * consumes a message so it is shown once.
     */
    public interface ProgressHost {
        int getTotal(Task.TaskCategory category);
        ProgressData getResult(ProgressRange range);
        @Nullable String takeError(ProgressRange range);
        void refresh();
        boolean isComplete();
    }

    /**
     * value doubles as the segment index in the header control: 0, 1 and 2 for the three ranges,
     * with UNKNOWN at -1.
     */
    public enum ProgressRange {
        UNKNOWN(-1),
        LAST_WEEK(0),
        LAST_MONTH(1),
        LAST_THREE_MONTHS(2);

        private final int value;

        ProgressRange(int value) {
            this.value = value;
        }

        /**
         * An index matching no constant falls back to LAST_WEEK, for example fromInt(5); -1 gives
         * UNKNOWN.
         */
        public static ProgressRange fromInt(int n) {
            for (ProgressRange r : values()) {
                if (r.getValue() == n) {
                    return r;
                }
            }
            return LAST_WEEK;
        }

        /**
         * Example: 29 gives LAST_MONTH; 0 gives UNKNOWN, whose day count comes from the default
         * branch.
         */
        public static ProgressRange fromNumDays(int numDays) {
            for (ProgressRange r : values()) {
                if (r.getDaysForProgressRange() == numDays) {
                    return r;
                }
            }
            return ProgressRange.UNKNOWN;
        }

        /**
         * The counts are one less than 7, 30 and 90.
         */
        public int getDaysForProgressRange() {
            switch (this) {
                case LAST_WEEK:
                    return 6;
                case LAST_MONTH:
                    return 29;
                case LAST_THREE_MONTHS:
                    return 89;
                default:
                    return 0;
            }
        }

        public int getValue() {
            return value;
        }
    }

    private ProgressAdapter adapter;
    private ProgressRange range;
    private ProgressHost host;
    private GifView headerAnimation;
    /**
     * Gates only the toasts from the load callbacks; an error taken in onSegmentSelected is shown
     * whatever this is set to.
     */
    private boolean showErrors = false;

    public static ProgressFragment newInstance(PatientContext patientContext) {
        ProgressFragment fragment = new ProgressFragment();
        // Only set on this path; a fragment rebuilt through the no-argument constructor starts
        // with null, which onCreateView replaces with LAST_WEEK.
        fragment.range = ProgressRange.LAST_WEEK;
        Bundle arguments = new Bundle();
        arguments.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int countFor(Task.TaskCategory category) {
            return host.getTotal(category);
    }

    @Override
    public void onSegmentSelected(int segment) {
        // The segment index maps straight to the range through its value, so segment 1 selects
        // LAST_MONTH.
        range = ProgressRange.fromInt(segment);
        ProgressData data = host.getResult(range);
        // A range not loaded yet, or loaded without items, clears the tiles instead of keeping the
        // previous range's data.
        if (data == null || data.getItems() == null) { // select the correct data
            adapter.resetItems();
        } else {
            adapter.setProgress(data);
        }
        // Taking the error removes it from the host, so switching back to the same range later
        // shows no second toast.
        String error = host.takeError(range);
        if (error != null) {
            ToastUtil.makeErrorText(getContext(), error, 3).show();
        }
    }

    public void setShowErrors(boolean show) {
        this.showErrors = show;
    }

    /**
     * Responses for ranges other than the selected one change only the header, and only when the
     * round is complete.
     */
    public void onDataLoaded(boolean complete, ProgressRange before) {
        if (range == before) { // we only care about the selected range
            ProgressData progress = host.getResult(before);
            if (progress.getItems().isEmpty()) {
                adapter.resetItems();
                if (showErrors) {
                    ToastUtil.makeErrorText(getContext(), getString(R.string.wp_todo_progress_no_task_data_found),
                            3).show();
                }
                // Returning here skips the header update below, so the completed state is set
                // first when this was the last of the three loads.
                if (complete) {
                    adapter.setHeaderRefreshing(true);
                }
                return;
            } else {
                adapter.setProgress(progress);
            }
        }
        if (complete) {
            adapter.setHeaderRefreshing(true);
        }
    }

    public void onDataError(boolean complete, ProgressRange after) {
        // The host stores an empty result for a failed range, so the tiles are cleared to match.
        if (after == range) { // we only care about the selected range
            adapter.resetItems();
            if (showErrors) {
                ToastUtil.makeErrorText(getContext(), getString(R.string.wp_todo_progress_error_loading_task_data),
                        3).show();
            }
        }
        if (complete) {
            adapter.setHeaderRefreshing(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent =  ProgressFragment.this.getParentFragment();
        // The parent must implement ProgressHost; otherwise an IllegalArgumentException is thrown.
        if (parent instanceof ProgressHost) {
            this.host = (ProgressHost) parent;
        } else {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ProgressHost.class.getName());
        }
        // Inform Android that it is a good time to do some memory clean-up
        System.runFinalization();
        System.gc();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_progress_fragment, container, false);
        view.setBackgroundColor(CompanionTheme.getBackgroundColor(CompanionTheme.getCurrentTimeOfDay()));

        // A new adapter per view, filled from any cached result for the range before onViewCreated
        // attaches it to the list.
        adapter = new ProgressAdapter();
        if (range == null) {
            range = ProgressRange.LAST_WEEK;
        }
        if (this.host == null || this.host.getResult(range) == null) {
            adapter.resetItems();
        } else {
            adapter.setProgress(host.getResult(range));
        }
        adapter.setListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release gif used on header
        if (headerAnimation != null) {
            headerAnimation.release();
        }

        // Inform Android that it is a good time to do some memory clean-up
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sync the header selector to the current range before refreshing.
        if (this.adapter != null && this.adapter.hasHeader()) {
            this.adapter.setHeaderState(range);
        }
        // refresh either starts three new requests or, when the host is already complete, only
        // reloads totals, so the complete branch shows the cached result itself.
        this.host.refresh();
        if (!this.host.isComplete()) {
            if (this.adapter == null) {
                return;
            }
            this.adapter.setHeaderRefreshing(false);
        } else {
            this.adapter.setProgress(this.host.getResult(this.range));
            this.adapter.setHeaderRefreshing(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerAnimation =  view.findViewById(R.id.headerProgressBaseAnimation);
        // The same time-of-day resource is preloaded and then played; -1 is the repeat count given
        // for the looping playback.
        headerAnimation.preloadGifResources(new int[]{CompanionTheme.getHeaderBaseAnimationRes(CompanionTheme.getCurrentTimeOfDay())});
        //  play time of day gif on repeat
        headerAnimation.playGifResource(CompanionTheme.getHeaderBaseAnimationRes(CompanionTheme.getCurrentTimeOfDay()), -1);

        ImageView footerImg = view.findViewById(R.id.footerProgressImage);

        // if there is an image, retrieve and set it
        if (CompanionTheme.getFooterDrawableRes(CompanionTheme.getCurrentTimeOfDay()) != 0) {
            footerImg.setImageDrawable(getContext().getDrawable(CompanionTheme.getFooterDrawableRes(CompanionTheme.getCurrentTimeOfDay())));
        }


        RecyclerView progressList = view.findViewById(R.id.wp_todo_progress_recycler_view);
        progressList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter was built in onCreateView, which runs before this method.
        progressList.setAdapter(adapter);
    }

}
