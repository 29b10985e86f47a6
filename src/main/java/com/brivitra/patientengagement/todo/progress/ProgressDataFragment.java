/*
 * Loads overall task progress for the three ranges (last week, last month, last three months) and
 * keeps the results for the parent fragment, surviving configuration changes because the instance
 * is retained. refresh() starts a new request round: it clears the results, resets the counter,
 * raises the round number and fires one web request per range. Each callback drops its response if
 * the fragment is gone or a newer round has started. Otherwise it stores a result or an error for
 * its range and tells the parent listener, with complete true on the third response. Category
 * totals come from the parent acting as ProgressDataProvider.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ProgressData;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.progress.ProgressFragment.ProgressRange;

import java.util.Date;
import java.util.Hashtable;

/**
 * Encapsulates the composite data requests for a progress breakdown
 */
public class ProgressDataFragment extends Fragment {

    /**
     * Source of per-category totals; resetTotals re-reads them on every refresh and fills in zero
     * for any category the map lacks.
     */
    public interface ProgressDataProvider {
        Hashtable<Task.TaskCategory, Integer> getTotals();
    }

    /**
     * complete is true when the reporting response is the third of the current round, whether or
     * not other ranges in that round failed.
     */
    public interface ProgressLoadListener {
        void onDataLoaded(boolean complete, ProgressRange range);
        void onDataError(boolean complete, ProgressRange range);
    }

    private ProgressDataProvider provider;
    private ProgressLoadListener listener;
    /**
     * Keyed by range; results is cleared by each fetching refresh, while an entry in errors stays
     * until takeError removes it.
     */
    private Hashtable<ProgressRange, ProgressData> results;
    private Hashtable<ProgressRange, String> errors;
    private Hashtable<Task.TaskCategory, Integer> totals;
    private boolean complete;
    /**
     * Responses received in the current round; compared against 3, one per range.
     */
    private int loadedCount;
    /**
     * Raised by each fetching refresh so callbacks from an older round can recognise themselves as
     * stale and do nothing.
     */
    private int requestRound;

    public static ProgressDataFragment newInstance(PatientContext patientContext) {
        ProgressDataFragment fragment = new ProgressDataFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Issues the request for one range; with no patient context or no patient nothing is sent, so
     * that range never counts toward the three responses.
     */
    private void loadProgress(final ProgressRange range) {
        final PatientContext patientContext = getPatientContext();
        // Captured now so the callbacks can compare it with the round that is current when the
        // response arrives.
        final int round = requestRound;
        if (patientContext != null && patientContext.getPatient() != null) {
            // The request carries today's date in server format and the range's day count, for
            // example 6 for LAST_WEEK.
            String dateString = DateUtil.dateToString(getContext(), new Date(), DateUtil.DateFormatType.SERVER_DATE,
                    null);
            ToDoServiceProvider.getService().getProgressData(getPatientContext(),
                    range.getDaysForProgressRange(), dateString)
                    .setCompleteListener(new OnWebServiceCompleteListener<ProgressData>() {
                @Override
                public void onWebServiceComplete(ProgressData result) {
                    handleResult(result);
                }

                public void handleResult(ProgressData data) {
                    // Example: if refresh runs between request and response, requestRound goes
                    // from 1 to 2 while round stays 1, so the old response is dropped.
                    if (!isGone() && round == requestRound) { // don't run if fragment is gone
                        results.put(range, data);
                        ++ loadedCount;
                        // Example: the week and month responses raise the count to 2, and the
                        // three-months response makes it 3 and reports complete.
                        boolean complete = loadedCount == 3;
                        // complete is set only on the success path and only while no error message
                        // is stored; once set, refresh stops refetching until setComplete(false).
                        if (complete && errors.isEmpty()) {
                            ProgressDataFragment.this.complete = true;
                        }
                        if (listener != null) {
                            listener.onDataLoaded(complete, range);
                        }
                    }
                }


            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException webServiceFailedException) {
                    if (!isGone() && round == requestRound) { // don't run if fragment is gone
                        // A failed range gets an empty ProgressData so getResult still returns a
                        // value; this path never sets complete, so the next refresh fetches all
                        // three ranges again.
                        results.put(range, new ProgressData());
                        errors.put(range, getString(R.string.wp_todo_progress_error_loading_task_data));
                        ++ loadedCount;
                        boolean complete = loadedCount == 3;
                        if (listener != null) {
                            listener.onDataError(complete, range);
                        }
                    }
                }
            }).run();
        }
    }

    /**
     * Zero-filling every category means getTotal, which unboxes the stored Integer, gets a value
     * for each category.
     */
    private void resetTotals() {
        totals = provider.getTotals();
        for (Task.TaskCategory category : Task.TaskCategory.values()) {
            if (! totals.containsKey(category)) {
                totals.put(category, 0);
            }
        }
    }

    private boolean isGone() {
        return isRemoving() || isDetached() || !isAdded();
    }

    /**
     * Valid only after refresh has run once, since totals is first assigned in resetTotals.
     */
    public int getTotal(Task.TaskCategory category) {
        return totals.get(category);
    }

    @Nullable
    protected PatientContext getPatientContext() {
        return (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) ?
                getArguments().<PatientContext>getParcelable("ToDo_PatientContext") : null;
    }

    /**
     * Null for a range with no response yet in the current round.
     */
    public ProgressData getResult(ProgressRange range) {
        return results.containsKey(range) ? results.get(range) : null;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * @return the error message if one exists, or null otherwise. Taking this method clears the error
     */
    @Nullable
    public String takeError(ProgressRange forRange) {
        // A stored message is returned once; a second call for the same range gives null until
        // another failure is recorded.
        if (errors.containsKey(forRange)) {
            String error = errors.get(forRange);
            errors.remove(forRange);
            return error;
        }
        return null;
    }

    /**
     * When complete, the cached results are kept and only the totals are reloaded; otherwise all
     * three ranges are requested again.
     */
    public void refresh() {
        if (! complete) {
            results.clear();
            loadedCount = 0;
            ++ requestRound;
            loadProgress(ProgressRange.LAST_WEEK);
            loadProgress(ProgressRange.LAST_MONTH);
            loadProgress(ProgressRange.LAST_THREE_MONTHS);
        }

        resetTotals();
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * The parent fragment must implement both ProgressLoadListener and ProgressDataProvider; if it
     * lacks either, an IllegalArgumentException is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent =  ProgressDataFragment.this.getParentFragment();
        if (parent instanceof ProgressLoadListener) {
            this.listener = (ProgressLoadListener) parent;
        } else {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ProgressLoadListener.class.getName());
        }

        if (parent instanceof ProgressDataProvider) {
            this.provider = (ProgressDataProvider) parent;
        } else {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ProgressDataProvider.class.getName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps results, errors, complete and the round counter across
        // activity recreation.
        setRetainInstance(true);
        this.errors = new Hashtable<>();
        this.results = new Hashtable<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.errors.clear();
        this.errors = null;
        this.results.clear();
        this.results = null;
    }
}
