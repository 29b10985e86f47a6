/*
 * Shows a one-row strip of the encounter's care-team providers, with as many provider tiles as the
 * strip's width allows, followed by a "see all" link. After the view is created, loadCareTeam gets
 * the provider LiveData from the activity-scoped CareTeamViewModel, shows any value it already
 * holds, and then observes it. Each emission passes through onChanged to showCareTeam, which
 * either builds tiles with addProviderViews or reports a failure through onFailure. A
 * layout-change listener recomputes providerColumns whenever the strip's width changes and
 * rebuilds the tiles from the current LiveData value. Tile and see-all taps are routed to the
 * component host, which is found in the parent fragment or, failing that, the context.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.AboutMeProfile;
import com.brivitra.patientengagement.careteam.provider.CareTeamListItem;
import com.brivitra.patientengagement.careteam.provider.CareTeamMember;
import com.brivitra.patientengagement.careteam.provider.CareTeamMemberBio;
import com.brivitra.patientengagement.careteam.provider.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.provider.ProviderListFilter;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * Acts as both the LiveData observer and the view model's error callback, so successful results
 * and failures reach the same screen state.
 */
public class EncounterSpecificProviderWidgetFragment extends Fragment implements Observer<ProviderListFilter>, CareTeamViewModel.ErrorCallback {

    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * Number of tiles that fit in the strip. It is zero until the first width change is measured,
     * and addProviderViews does nothing while it is zero, so data that arrives before layout is
     * drawn later by the layout listener.
     */
    private int providerColumns;
    @Nullable
    private EncounterContext encounterContext;
    @Nullable
    private LinearLayout providersLayout;
    @Nullable
    private View seeAllView, errorView, loadingView;
    /**
     * Kept so the layout listener can redraw from the latest value when the column count changes.
     * It is null until loadCareTeam runs.
     */
    @Nullable
    private LiveData<ProviderListFilter> careTeamData;

    /**
     * The encounter context travels in the arguments bundle so it survives fragment recreation;
     * onCreate reads it back.
     */
    public static EncounterSpecificProviderWidgetFragment newInstance(@NonNull EncounterContext encounterContext) {
        EncounterSpecificProviderWidgetFragment fragment = new EncounterSpecificProviderWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private IComponentHost getComponentHost() {
        IComponentHost componentHost = null;
        if (getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost) getParentFragment();

        } else if (getContext() instanceof IComponentHost) {
            componentHost = (IComponentHost) getContext();
        }
        return componentHost;
    }

    /**
     * Builds tiles only from the front of the list, up to providerColumns. With 3 columns and 5
     * providers the first 3 are shown; with 3 columns and 2 providers, 2 are shown. Every visible
     * item must be a CareTeamMember because each one is cast.
     */
    private void addProviderViews(final @NonNull ArrayList<CareTeamListItem> teamData) {
        if (providersLayout != null && providerColumns != 0) {
            final ArrayList<View> providerViews = new ArrayList<>();
            for (int i = 0; i < providerColumns && i < teamData.size(); i++) {
                final CareTeamMember provider = (CareTeamMember) teamData.get(i);
                View item = LayoutInflater.from(providersLayout.getContext()).inflate(R.layout.wp_careteam_widget_encounter_provider_item, providersLayout, false);
                final ProviderImageView imageView = (ProviderImageView) item.findViewById(R.id.wp_careteam_widget_encounter_provider_item_image);
                final int providerColor = provider.getNameColor(imageView.getContext());
                imageView.setProviderImage(provider,
                        provider.getName(), encounterContext, providerColor, 2);
                final ImageView pin = (ImageView) item.findViewById(R.id.wp_careteam_widget_encounter_provider_item_icon);
                // The pin starts hidden, so only featured providers show it.
                pin.setVisibility(View.INVISIBLE);
                if (provider.isFeatured()) {
                    Bitmap placeHolderImage = BitmapFactory.decodeResource(pin.getResources(), R.drawable.wp_careteam_featured_provider_pin);
                    pin.setImageDrawable(new CircularBitmapDrawable(pin.getContext(), placeHolderImage, ' ', providerColor, pin.getResources().getColor(R.color.wp_White), 2));
                    pin.setVisibility(View.VISIBLE);
                }
                final TextView textView = (TextView) item.findViewById(R.id.wp_careteam_widget_encounter_provider_item_name);
                textView.setText(provider.getName());
                TextView positionView = (TextView) item.findViewById(R.id.wp_careteam_widget_encounter_provider_item_role);
                positionView.setText(provider.getRolesText(positionView.getContext()));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both the encounter and a host are checked at tap time, because either
                        // may be missing by the time the user taps.
                        if (encounterContext != null && getComponentHost() != null) {
                            ProviderBioFragment bioFragment;
                            // AboutMeProfile providers already carry their bio, so it is wrapped
                            // and passed directly. Other providers pass only their ID, and
                            // ProviderBioFragment fetches the bio.
                            if (provider instanceof AboutMeProfile) {
                                bioFragment = ProviderBioFragment.newInstance(encounterContext, new CareTeamMemberBio((AboutMeProfile) provider), provider.isFeatured());
                            } else {
                                bioFragment = ProviderBioFragment.newInstance(encounterContext, provider.getProviderID(), provider.isFeatured());
                            }
                            getComponentHost().launchComponentFragment(bioFragment, NavigationType.INFORMATION_POPOVER);

                        }
                    }
                });
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
                animation.setDuration(400);
                // Staggers the tiles by 50 ms each: tile i=0 starts at once, and i=2 starts after
                // 100 ms.
                animation.setStartOffset(i * 50);
                item.setAnimation(animation);
                providerViews.add(item);
            }
            // Children are swapped in a posted runnable, so they are not added while a layout pass
            // (which may have called this method) is still running. Removing the old children
            // first makes a rebuild replace the tiles instead of appending to them.
            providersLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (providersLayout.getChildCount() > 0) {
                        providersLayout.removeAllViews();
                    }
                    for (View itemView : providerViews) {
                        providersLayout.addView(itemView);
                    }
                }
            });
            if (seeAllView != null) {
                // Delay this until the providers are shown
                Animation seeAllViewAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
                seeAllViewAnimation.setDuration(400);
                // The see-all link starts one step after the last tile. With 3 tiles, the last
                // tile starts at 100 ms and the link starts at 150 ms.
                seeAllViewAnimation.setStartOffset(providerViews.size() * 50);
                seeAllView.setAnimation(seeAllViewAnimation);
            }


        }
    }

    /**
     * Does nothing unless an activity, a context and an encounter are all present. In that case
     * the views keep their inflated state.
     */
    private void loadCareTeam() {
        if (getActivity() != null && getContext() != null && encounterContext != null) {
            if (seeAllView != null) {
                seeAllView.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            // The view model is scoped to the activity, so its data outlives this fragment's view
            // and can already be loaded when the view is recreated.
            CareTeamViewModel viewModel = ViewModelProviders.of(getActivity()).get(CareTeamViewModel.class);
            // Passes this fragment as the error callback, so request failures arrive in onFailure.
            careTeamData = viewModel.getEncounterProviders(getContext(), encounterContext, this);
            ProviderListFilter listFilter = careTeamData.getValue();
            if (listFilter != null) {
                // Data is already loaded, just show the data
                showCareTeam(listFilter);
            }
            // Observing may deliver the current value again, so showCareTeam can run twice for a
            // cached value. The rebuild clears the old children, so the tiles are not duplicated.
            careTeamData.observe(this, this);
        }
    }

    /**
     * A null list is treated as an unknown web error, so the loading view always gives way to
     * either tiles or the failure path.
     */
    public void showCareTeam(@Nullable ProviderListFilter listFilter) {
        if (listFilter != null) {
            if (seeAllView != null) {
                seeAllView.setVisibility(View.VISIBLE);
            }
            addProviderViews(listFilter.getVisibleProviders());
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        } else {
            onFailure(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
        }
    }

    @Override
    public void onFailure(WebServiceFailedException exception) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (getComponentHost() != null && getComponentHost().handleWebServiceTaskFailed(exception)) {
            // The component host handled the error
        } else if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onChanged(@Nullable ProviderListFilter providerListFilter) {
        showCareTeam(providerListFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, encounterContext stays null and loadCareTeam never starts a
        // request.
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_widget_encounter_fragment, container, false);
        // Finds the content, see-all, loading and error views. Every method null-checks them
        // before use.
        providersLayout = view.findViewById(R.id.wp_careteam_widget_encounter_linearlayout);
        seeAllView = view.findViewById(R.id.wp_careteam_widget_encounter_seeall_view);
        loadingView = view.findViewById(R.id.wp_careteam_widget_encounter_loadingview);
        errorView = view.findViewById(R.id.wp_careteam_widget_encounter_errortext);

        if (providersLayout != null) {
            View item = LayoutInflater.from(providersLayout.getContext()).inflate(R.layout.wp_careteam_widget_encounter_provider_item, providersLayout, false);
            // Measures a throwaway tile with unspecified constraints to get its natural height
            // before any layout has happened.
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int itemHeight = item.getMeasuredHeight();
            final double margin = getResources().getDimension(R.dimen.wp_general_margin_half) * 2;
            final ViewGroup.LayoutParams params = providersLayout.getLayoutParams();
            // Fixes the strip height to one tile plus a full margin on each side. With a 100 px
            // tile and an 8 px half margin, margin is 16 and the height is 100 + 32 = 132.
            final int layoutHeight = itemHeight + (int) Math.ceil(margin * 2);
            params.height = layoutHeight;
            providersLayout.setLayoutParams(params);
            providersLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int width = right - left;
                    int oldWidth = oldRight - oldLeft;
                    if (width != oldWidth) {
                        int oldProviderColumns = providerColumns;
                        // Add a margin around each item
                        providerColumns = (int) ((width - margin) / (itemHeight + margin));
                        // Keeps at least one column even when the strip is narrower than a single
                        // tile.
                        providerColumns = Math.max(1, providerColumns);
                        // Rebuilds only when the count actually changed and data is already
                        // loaded. Before that, loading delivers the tiles itself.
                        if (oldProviderColumns != providerColumns && careTeamData != null) {
                            ProviderListFilter providerListFilter = careTeamData.getValue();
                            if (providerListFilter != null) {
                                addProviderViews(providerListFilter.getVisibleProviders());
                            }
                        }
                    }
                }
            });
        }
        if (seeAllView != null) {
            // Tints the see-all icon and label with the organization's theme color when an
            // organization is present.
            if (encounterContext != null && encounterContext.getOrganization() != null) {
                int tintColor = encounterContext.getOrganization().getTheme().getTintColor();
                ImageView seeAllIcon = view.findViewById(R.id.wp_careteam_widget_encounter_seeall_icon);
                seeAllIcon.setColorFilter(tintColor);
                TextView seeAllLabel = view.findViewById(R.id.wp_careteam_widget_encounter_seeall_label);
                seeAllLabel.setTextColor(tintColor);
            }
            seeAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full provider list as a new workflow through the host.
                    if (encounterContext != null && getComponentHost() != null) {
                        ProviderListFragment listFragment = ProviderListFragment.newInstance(encounterContext, true);
                        getComponentHost().launchComponentFragment(listFragment, NavigationType.NEW_WORKFLOW);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here because the view fields must already be set when results arrive.
        loadCareTeam();
    }


}
