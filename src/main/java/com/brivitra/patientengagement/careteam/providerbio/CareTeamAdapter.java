/*
 * Builds the care team list for a RecyclerView as one flat list of Objects, in which String
 * entries are section headers and CareTeamListItem entries are provider rows. setTeamData rebuilds
 * that list from a ProviderListFilter in a fixed order: in-room, then standard, then RTLS
 * sections, with header text that changes when the session is a proxy. getItemViewType classifies
 * each entry by its runtime type, createItemHolder inflates the matching holder, and bindItem
 * passes the entry to that holder's bind. When the layout manager is a GridLayoutManager, a span
 * lookup makes each header fill a whole grid row while each provider takes one span.
 */
package com.brivitra.patientengagement.careteam.providerbio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamListItem;
import com.brivitra.patientengagement.careteam.provider.ProviderListFilter;
import com.brivitra.patientengagement.careteam.viewholder.CareTeamViewHolder;
import com.brivitra.patientengagement.careteam.viewholder.ProviderListItemHolder;
import com.brivitra.patientengagement.careteam.viewholder.SectionHeaderHolder;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter to handle building the care team list.
 * This will properly divide the list into three sections based on current status.
 */

public class CareTeamAdapter extends RecyclerView.Adapter {
    /**
     * View type codes returned by getItemViewType and checked in createItemHolder;
     * createItemHolder throws for any other value.
     */
    private static final int sectionViewType = 0;
    private static final int providerViewType = 1;

    @NonNull
    private final Context context;

    /**
     * Holds header Strings and provider items together. setTeamData replaces the whole list rather
     * than changing it in place, and the span lookup and bindItem always read the current list.
     */
    @NonNull
    private List<Object> items;

    @NonNull
    private final PatientContext patientContext;
    @NonNull
    private final View.OnClickListener clickListener;
    /**
     * The last filter passed to setTeamData. When it is null the list is empty and the span lookup
     * gives every position one span.
     */
    @Nullable
    private ProviderListFilter teamData;
    /**
     * Kept only when the supplied layout manager is a GridLayoutManager; otherwise it is null and
     * no span lookup is installed.
     */
    @Nullable
    private final GridLayoutManager gridLayoutManager;

    /**
     * Constructor for CareTeamAdapter
     * @param patientContext patient context
     * @param clickListener click listener
     * @param layoutManager layout manager
     * @param context context
     */
    public CareTeamAdapter(@NonNull PatientContext patientContext, @NonNull View.OnClickListener clickListener,
                           @Nullable RecyclerView.LayoutManager layoutManager, @NonNull Context context) {
        this.patientContext = patientContext;
        this.clickListener = clickListener;
        this.items = new ArrayList<>();
        this.context = context;

        // instanceof is false for null, so a null layout manager also leaves gridLayoutManager
        // null.
        if (layoutManager instanceof GridLayoutManager) {
            gridLayoutManager = (GridLayoutManager)layoutManager;
        } else {
            gridLayoutManager = null;
        }
    }

    /**
     * Returns the proxy string, formatted with the patient's nickname, only when the session is a
     * proxy, a patient is present and the nickname is not null or whitespace; otherwise it returns
     * the plain resource. For example, a proxy session whose patient has a blank nickname gets the
     * regular string.
     */
    private String getProxyAwareString(@StringRes int proxyResourceId, @StringRes int regularResourceId) {
        String patientFirstName = null;
        boolean isProxy = false;
        if (patientContext.isPatientProxy() && patientContext.getPatient() != null) {
            patientFirstName = patientContext.getPatient().getNickname();
            isProxy = !StringUtils.isNullOrWhiteSpace(patientFirstName);
        }

        if (isProxy) {
            return context.getString(proxyResourceId, patientFirstName);
        }

        return context.getString(regularResourceId);
    }

    /**
     * Configure how many spans the headers should take up in various orientations of the grid.
     */
    private void configureSpanSizes() {
        if (gridLayoutManager != null && teamData != null) {
            // The lookup reads the items field each time it is called, so it follows later list
            // replacements without being installed again. On a 3-span grid a header returns 3 and
            // fills the row, while each provider returns 1.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (teamData != null && items.get(position) instanceof String) {
                        return gridLayoutManager.getSpanCount();
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    private String getRtlsHeader() {
        return getProxyAwareString(
                R.string.wp_care_team_list_providers_added_via_rtls_header_proxy,
                R.string.wp_care_team_list_providers_added_via_rtls_header);
    }

    private String getInRoomHeader() {
        return getProxyAwareString(
                R.string.wp_care_team_list_providers_currently_in_room_header_proxy,
                R.string.wp_care_team_list_providers_currently_in_room_header);
    }

    private String getStandardHeader() {
        return getProxyAwareString(
                R.string.wp_care_team_list_providers_standard_care_team_header_proxy,
                R.string.wp_care_team_list_providers_standard_care_team_header);
    }

    @NonNull
    public CareTeamViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        CareTeamViewHolder holder;
        View itemView;

        // Provider rows get the click listener once, here at inflation, so recycled views keep it
        // without rebinding; headers get no listener.
        if (viewType == sectionViewType) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_sectionheader, parent, false);
            holder = new SectionHeaderHolder(itemView);
        }
        else if (viewType == providerViewType) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerlist_item, parent, false);
            itemView.setOnClickListener(clickListener);
            holder = new ProviderListItemHolder(itemView);
        }
        else {
            throw new IllegalArgumentException("Unexpected viewType parameter");
        }

        return holder;
    }

    @NonNull
    public List<Object> getItems() {
        return items;
    }

    /**
     * Set that data source for the adapter. This will automatically split the list into 3 groups,
     * And insert the approprate item in the appropriate position in the list it is backing.
     *
     * @param teamData the new data source for the adapter.
     */
    public void setTeamData(@Nullable ProviderListFilter teamData) {
        this.teamData = teamData;

        // A new list replaces the old one, so null data leaves the adapter with zero rows after
        // the notify below.
        items = new ArrayList<>();

        if (this.teamData == null) {
            notifyDataSetChanged();
            return;
        }

        // Related providers form the in-room section. The visible and the other providers each
        // pass through excludeRelatedProviders and become the standard and RTLS sections.
        ArrayList<CareTeamListItem> relatedProviders = this.teamData.getRelatedProviders();
        ArrayList<CareTeamListItem> regularProviders = this.teamData.excludeRelatedProviders(this.teamData.getVisibleProviders());
        ArrayList<CareTeamListItem> rtlsProviders = this.teamData.excludeRelatedProviders(this.teamData.getOtherProviders());

        boolean hasRelatedProviders = !relatedProviders.isEmpty();
        boolean hasRegularProviders = !regularProviders.isEmpty();
        boolean hasrtlsProviders = !rtlsProviders.isEmpty();


        // Example: 2 related, 3 regular and 0 RTLS providers give [in-room header, r1, r2,
        // standard header, s1, s2, s3], which is 7 items.
        if (hasRelatedProviders) {
            items.add(getInRoomHeader());
            items.addAll(relatedProviders);
        }

        if (hasRegularProviders) {
            // The standard header is added only when another section exists, so a list holding
            // only regular providers has no header at all.
            if(hasRelatedProviders || hasrtlsProviders) {
                items.add(getStandardHeader());
            }

            items.addAll(regularProviders);
        }

        if (hasrtlsProviders) {
            items.add(getRtlsHeader());
            items.addAll(rtlsProviders);
        }

        // The span lookup is installed before the notify, so the grid lays out the new rows with
        // it.
        if(this.gridLayoutManager != null) {
            configureSpanSizes();
        }

        notifyDataSetChanged();
    }

    public void bindItem(@NonNull CareTeamViewHolder holder, int position) {
        holder.bind(items.get(position), patientContext);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Any entry that is not a String, whatever its type, is treated as a provider row.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof String) {
            return sectionViewType;
        } else {
            return providerViewType;
        }
    }

    /**
     * The cast holds because createItemHolder only returns CareTeamViewHolder subclasses.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((CareTeamViewHolder)viewHolder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        return createItemHolder(parent, viewType);
    }
}
