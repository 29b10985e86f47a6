/*
 * Feeds a RecyclerView with one flat list that mixes an optional leading text row, test result
 * rows, an optional loading row and an optional trailing text row. setItems rebuilds that list and
 * refreshes the view. getItemViewType works out each row's type from the object at its position,
 * and onCreateViewHolder and onBindViewHolder use that type to inflate and fill the matching
 * holder. A weakly held listener is asked to load more whenever the last row is bound. Clickable
 * result rows open the detail screen that the component provider supplies, passing along the
 * stored header text.
 */
package com.brivitra.patientengagement.testresults.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.callback.TestResultsListener;
import com.brivitra.patientengagement.testresults.list.PostTextViewHolder;
import com.brivitra.patientengagement.testresults.list.TestResultPretextViewHolder;
import com.brivitra.patientengagement.testresults.list.TestResultViewHolder;
import com.brivitra.patientengagement.testresults.model.TestResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class which populates the recycler view with individual test list items
 */
public class TestResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Passed to every result holder and to the detail screen request; it is final, so it stays the
     * same for the adapter's whole life.
     */
    private final PatientContext patientContext;
    //List of objects which can be TestResult, LOADING_TRACKER or String (pre/post text)
    private List<Object> items = new ArrayList<>();
    /**
     * When true, every result row opens details; when false, only results whose organization is
     * external do (see isResultClickable).
     */
    private final boolean allowAllClickable;
    /**
     * Held weakly so the adapter does not keep the listener alive; it stays null until setCallback
     * receives a non-null listener.
     */
    private WeakReference<TestResultsListener> callback;
    /**
     * Replaced on each setItems call and forwarded to the detail screen when a result row is
     * tapped.
     */
    private String headerText;

    /**
     * Marker stored in the item list for the loading row; getItemViewType matches it by string
     * equality, so a pre or post text with this exact value would also be shown as a loading row.
     */
    private static final String LOADING_TRACKER = "LOADING_TRACKER";

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; any other value makes both of them throw IllegalStateException.
     */
    private static final int TYPE_PRETEXT = 1;
    private static final int TYPE_RESULT = 2;
    private static final int TYPE_LOADING = 3;
    private static final int TYPE_POST = 4;

    public TestResultsAdapter(PatientContext patientContext, List<TestResult> items, String headerText, boolean allowAllClickable) {
        // Builds the first rows with no pre or post text and no loading row. setItems does not
        // read patientContext, so assigning it afterwards is harmless here. The given list must
        // not be null, because setItems calls size on it.
        setItems(null, null, items, false, headerText);
        this.patientContext = patientContext;
        this.allowAllClickable = allowAllClickable;
    }

    @Nullable
    private TestResultsListener getCallback() {
        // Returns null both when no listener was ever set and when the weakly held one has been
        // garbage collected, so every caller must check the result.
        if (callback == null) {
            return null;
        }
        return callback.get();
    }

    /**
     * Binds the row data, then sets or clears the tap handler on every bind; RecyclerView reuses
     * holders, so a recycled row could otherwise keep the listener of an earlier clickable result.
     */
    private void bindResultItem(@NonNull TestResultViewHolder holder, int position, final TestResult result) {
        holder.bind(result, patientContext, position, getCallback());
        if (isResultClickable(result)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks only this in-memory result as read before opening details; the row is
                    // not rebound here.
                    result.setRead(true);
                    // The detail screen is looked up at tap time; if no component is registered
                    // under TestResultDetail, or it returns no intent, the tap only sets the read
                    // flag.
                    ITestResultDetailComponentAPI testDetailsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
                    if (testDetailsComponentAPI != null) {
                        Intent intent = testDetailsComponentAPI.getTestResultDetailIntent(patientContext, view.getContext(), result.getObjectId(), result.getName(), result.getOrganizationInfo(), headerText);
                        if (intent != null) {
                            view.getContext().startActivity(intent);
                        }
                    }
                }
            });
            holder.itemView.setClickable(true);
        } else {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    private boolean isResultClickable(TestResult result) {
        // Missing organization info counts as not external, so with allowAllClickable false such a
        // result cannot be tapped.
        return allowAllClickable || ((result.getOrganizationInfo() != null) && (result.getOrganizationInfo().isExternal()));
    }

    public final void setCallback(@Nullable TestResultsListener callback) {
        // A null argument is ignored and keeps any listener set earlier.
        if (callback != null) {
            this.callback = new WeakReference<>(callback);
        }
    }

    /**
     * Set the list items for this adapter
     *
     * @param pretext     String text to place at start of list
     * @param posttext    String text to place at end of list
     * @param items       List of TestResult objects
     * @param showLoading true if the recycler view is currently loading more results
     * @param headerText  Text passed on to the test result detail screen
     */
    public void setItems(String pretext, String posttext, List<TestResult> items, boolean showLoading, String headerText) {
        // Start with an empty list with no pre/post text and no loading indicator
        this.items = new ArrayList<>();
        this.headerText = headerText;

        // Rows are added only when there is at least one result; an empty list shows nothing, even
        // if pre or post text or showLoading are given. Example: pretext "A", two results,
        // showLoading true and posttext "B" give five rows: 0 pretext, 1 and 2 results, 3 loading,
        // 4 post text.
        if (items.size() > 0) {
            if (!StringUtils.isNullOrWhiteSpace(pretext)) {
                this.items.add(pretext);
            }
            this.items.addAll(items);
            if (showLoading) {
                this.items.add(LOADING_TRACKER);
            }
            if (!StringUtils.isNullOrWhiteSpace(posttext)) {
                this.items.add(posttext);
            }
        }

        // Refreshes the whole list, since the new list replaces the old one without any per-row
        // comparison.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object itemView = items.get(position);
        if (itemView instanceof String) {
            if (itemView.equals(LOADING_TRACKER)) {
                return TYPE_LOADING;
            } else {
                // A String that is not the marker is the pretext only at position 0; setItems adds
                // the pretext first and the posttext last, so a String at any other position is
                // the post text.
                return position == 0 ? TYPE_PRETEXT : TYPE_POST;
            }
        } else {
            return TYPE_RESULT;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (items.isEmpty()) {
            return;
        }
        // Binding the last row, whatever its type, asks the listener for more. When post text is
        // present, that row is the post text row, and the request repeats each time it is rebound.
        if (items.size() - 1 == position && getCallback() != null) {
            getCallback().onLoadMore();
        }
        Object item = items.get(position);
        // Each cast relies on the holder having been created by onCreateViewHolder for the same
        // view type.
        switch (getItemViewType(position)) {
            case TYPE_PRETEXT:
                ((TestResultPretextViewHolder) holder).bind((String) item, getCallback());
                break;
            case TYPE_RESULT:
                bindResultItem((TestResultViewHolder) holder, position, (TestResult) item);
                break;
            // The loading row has no data to bind.
            case TYPE_LOADING:
                break;
            case TYPE_POST:
                ((PostTextViewHolder) holder).bind((String) item);
                break;
            default:
                throw new IllegalStateException("Invalid view type");
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        switch (viewType) {

            case TYPE_PRETEXT:
                holder = new TestResultPretextViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_testresults_pretext_view, parent, false));
                break;
            // RecyclerView.ViewHolder is abstract, so the loading row uses an empty anonymous
            // subclass.
            case TYPE_LOADING:
                //Incremental loading indicator row
                holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_incremental_loading_indicator_view, parent, false)) {
                };
                break;
            case TYPE_POST:
                holder = new PostTextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_posttext_view, parent, false));
                break;
            case TYPE_RESULT:
                TestResultViewHolder viewHolder = new TestResultViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_testresults_list_item, parent, false));
                holder = viewHolder;
                break;
            default:
                throw new IllegalStateException("Invalid view type");
        }
        return holder;
    }
}
