/*
 * Splits a provider array into a main list, an other list and a related list, then keeps them
 * ordered by the chosen SortOption. The constructor decides the split from the array's contents,
 * takes its initial sort option from the first item's getSortOptions, and calls refreshLists.
 * setSortOption and setFilterEnabled each rerun refreshLists, which rebuilds the visible list and
 * re-sorts all three lists. Getters return copies, so callers cannot change the internal lists.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Filters and sorts a list of care team items.
 */
public class ProviderListFilter {

    private boolean filterEnabled = false;
    /**
     * allProviders feeds the visible list. otherProviders and relatedProviders are filled only for
     * CareTeamMember items, and every related item also sits in allProviders or otherProviders.
     */
    private @NonNull ArrayList<CareTeamListItem> allProviders = new ArrayList<>();
    private @NonNull ArrayList<CareTeamListItem> otherProviders = new ArrayList<>();
    private @NonNull ArrayList<CareTeamListItem> visibleProviders = new ArrayList<>();
    private @NonNull ArrayList<CareTeamListItem> relatedProviders = new ArrayList<>();
    private @NonNull final CareTeamListItem[] providers;
    private @NonNull SortOption sortOption;

    ProviderListFilter(@NonNull Context context, @Nullable CareTeamListItem[] items) {
        // A null input is treated as an empty array.
        providers = items == null ? new CareTeamListItem[0] : items;

        // Sort providers into the main list and the other providers list
        if (providers.length > 0 && providers[0] instanceof CareTeamMember) {
            // Only the first item's type is checked, so every item must be a CareTeamMember or the
            // cast throws ClassCastException. For example, an item whose wasAddedViaRtls is true,
            // or one that is not current but has a last-in-room time, goes to otherProviders.
            for (CareTeamListItem item : providers) {
                CareTeamMember m = (CareTeamMember) item;
                boolean wasEverInRoom = !m.isCurrent() && m.getLastInRoom() != null;
                if (m.wasAddedViaRtls() || wasEverInRoom) {
                    otherProviders.add(item);
                } else {
                    allProviders.add(item);
                }
                if (m.isThereNow()){
                    relatedProviders.add(item);
                }
            }
        } else {
            allProviders = new ArrayList<>(Arrays.asList(providers));
        }
        ArrayList<SortOption> sortOptions = getSortOptions(context);
        // With no sort options, a comparator that ties every pair keeps the input order.
        sortOption = sortOptions.size()>0?sortOptions.get(0):new SortOption(0,"",new Comparator<CareTeamListItem>() {
            @Override
            public int compare(CareTeamListItem o1, CareTeamListItem o2) {
                return 0;
            }
        });
        refreshLists();
    }

    private void refreshLists() {
        // update visible providers based on enabled filters
        visibleProviders.clear();
        // For an unfiltered CareTeamMember[] list, members that are neither current nor featured
        // are hidden. Enabling the filter, or any list whose array type is not CareTeamMember[],
        // shows all of allProviders. For example, a member that is not current and not featured
        // appears only after setFilterEnabled(true).
        if (isProviderOnlyList() && !isFilterEnabled()) {
            for (CareTeamListItem item : allProviders) {
                if (item instanceof CareTeamMember && !((CareTeamMember)item).isCurrent() && !((CareTeamMember)item).isFeatured()) {
                    continue;
                }
                visibleProviders.add(item);
            }
        } else {
            visibleProviders = new ArrayList<>(allProviders);
        }

        // sort the lists
        Collections.sort(visibleProviders, sortOption.comparator);
        Collections.sort(otherProviders, sortOption.comparator);
        Collections.sort(relatedProviders, sortOption.comparator);
    }

    @NonNull
    public ArrayList<SortOption> getSortOptions(@NonNull Context context) {
        // if the list contains providers, use the sort options of the providers
        if (providers.length > 0 && (providers instanceof CareTeamMember[] || providers instanceof CareTeamProvider[])) {
            // The check looks at the array's runtime type, not at its elements, so a
            // CareTeamListItem[] that holds members gets no sort options.
            return providers[0].getSortOptions(context);
        } else {
            return new ArrayList<>(); // no sort options available if this list isn't representing providers
        }
    }

    /**
     * Return the items of the provided list that are not in the related providers list.
     *
     * @param items Items to filter.
     * @return All items from `items` not found within the related providers list.
     */
    @NonNull
    public ArrayList<CareTeamListItem> excludeRelatedProviders(@NonNull ArrayList<CareTeamListItem> items) {
        ArrayList<CareTeamListItem> returnList = new ArrayList<>();
        // related is fetched once, as a copy. contains uses equals, so items match by equality
        // rather than identity.
        ArrayList<CareTeamListItem> related = getRelatedProviders();
        for (CareTeamListItem item : items) {
            if (!related.contains(item)) {
                returnList.add(item);
            }
        }
        return returnList;
    }

    public void setSortOption(@NonNull SortOption sortOption) {
        this.sortOption = sortOption;
        refreshLists();
    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
        refreshLists();
    }

    public boolean hasLinkedOrganization() {
        // Becomes true as soon as any CareTeamMember has a last-in-room time. Items that are not
        // members never count.
        boolean hasLinkedItem = false;
        for (CareTeamListItem item : providers) {
            if (item instanceof CareTeamMember && ((CareTeamMember) item).getLastInRoom() != null) {
                hasLinkedItem = true;
                break;
            }
        }
        return hasLinkedItem;
    }

    @NonNull
    public ArrayList<CareTeamListItem> getVisibleProviders() {
        return new ArrayList<>(visibleProviders);
    }

    public ArrayList<CharSequence> getSortOptionLabels(@NonNull Context context) {
        // Labels come out in the same order as getSortOptions, so a chosen index maps back to that
        // list.
        ArrayList<ProviderListFilter.SortOption> sortOptionsList = getSortOptions(context);
        ArrayList<CharSequence> filterOptions = new ArrayList<CharSequence>();
        for (ProviderListFilter.SortOption filter : sortOptionsList) {
            filterOptions.add( filter.getLabel());
        }
        return filterOptions;
    }

    @NonNull
    public ArrayList<CareTeamListItem> getOtherProviders() {
        return new ArrayList<>(otherProviders);
    }

    public @NonNull ArrayList<CareTeamListItem> getRelatedProviders() { return new ArrayList<>(relatedProviders);}

    public boolean isProviderOnlyList() {
        // Also false for an empty array, and for any array whose runtime type is not
        // CareTeamMember[].
        return (providers.length > 0 ? providers instanceof CareTeamMember[] : false);
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public boolean hasAnyProviders() {
        // relatedProviders is not consulted here.
        return getVisibleProviders().size() > 0 || getOtherProviders().size() > 0;
    }

    @NonNull
    public SortOption getSortOption() {
        return sortOption;
    }

    public static class SortOption {
        private @NonNull
        final String label;
        private @IdRes
        final int id;
        private @NonNull final Comparator<CareTeamListItem> comparator;

        SortOption(@IdRes int id, @NonNull String label, @NonNull Comparator<CareTeamListItem> comparator) {
            this.label = label;
            this.id = id;
            this.comparator = comparator;
        }

        public @IdRes int getId() {
            return id;
        }

        public @NonNull String getLabel() {
            return label;
        }
    }
}
