/*
 * A header that shows a location title and, when the bound model has organizations, an info icon
 * that opens an organization dialog on tap. setViewModel accepts only a SelectionModel, drops this
 * view's earlier bindings and binds two observables. The location sets the title text, and the
 * organizations flag sets icon visibility and the click listener. showOrganizationInfo reads the
 * stored model again at tap time and shows the dialog only when a selection, an activity context
 * and a non-blank title are all available.
 */
package epic.mychart.android.library.shared.Views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Views.CopayDetailContract;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.datasource.OrganizationDatasourceDialog;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A section header that displays a location title and, when organizations are available, an info icon.
 */
public class SectionHeaderView extends FrameLayout implements CopayDetailContract
{
    private TextView titleView;
    private ImageView iconView;

    /**
     * Stays null until a SelectionModel is passed in; while it is null, taps and
     * showOrganizationInfo do nothing.
     */
    @Nullable
    private SelectionModel viewModel;

    public SectionHeaderView(@NonNull Context context)
    {
        super(context);
        initViews();
    }

    public SectionHeaderView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public SectionHeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        // Inflated without a root, so the layout's own root parameters are not applied; the
        // explicit params make it fill the width and wrap its height.
        View v = inflate(getContext(), R.layout.wp_section_header, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = v.findViewById(R.id.wp_section_header_title);
        iconView = v.findViewById(R.id.wp_section_header_icon);

        // Icon tint, title branding and background all come from the session's server colours.
        iconView.setColorFilter(SessionStore.getServerColor4());
        ViewUtil.applyBrandingColors(titleView);

        this.setBackgroundColor(SessionStore.getServerColor6());

        // Force right-to-left text direction for right-to-left layouts
        if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            titleView.setTextDirection(TEXT_DIRECTION_RTL);
        }
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel)
    {
        // Any other AppointmentViewModel3 is ignored, leaving the current model and bindings in
        // place.
        if (!(viewModel instanceof SelectionModel))
        {
            return;
        }

        this.viewModel = ((SelectionModel) viewModel);

        // Listen for changes to the location
        PEBindingManager.removeBindingsFromObserver(this);
        // Bindings this view held for an earlier model are cleared just before this, so repeated
        // calls do not leave old observables updating it. The listener expects sender to be this
        // view, and a null location clears the title.
        this.viewModel.getLocationObservable().bindAndFire(this, new IPEChangeEventListener()
        {
            @Override
            public void onChange(@NonNull Object sender, @Nullable Object oldValue, @Nullable Object newValue)
            {
                updateTitle((SectionHeaderView) sender, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateTitle(@NonNull SectionHeaderView toUpdate, @Nullable TextProvider oldValue, @Nullable TextProvider newValue)
            {
                String title = null;
                if (newValue != null)
                {
                    title = newValue.getString(toUpdate.getContext());
                }

                toUpdate.titleView.setText(title);
            }
        });

        this.viewModel.getHasOrganizationsObservable().bindAndFire(this, new IPEChangeEventListener()
        {
            @Override
            public void onChange(@NonNull Object sender, @Nullable Object oldValue, @Nullable Object newValue)
            {
                updateIconVisibility((SectionHeaderView) sender, (Boolean) oldValue, (Boolean) newValue);
            }

            public void updateIconVisibility(@NonNull final SectionHeaderView toUpdate, @Nullable Boolean oldValue, @Nullable Boolean newValue)
            {
                // A null flag counts as false: the icon is hidden and the click listener removed,
                // so the header only reacts to taps while organizations are reported.
                boolean hasOrgs = newValue == null ? false : newValue;
                toUpdate.iconView.setVisibility(hasOrgs ? View.VISIBLE : View.GONE);
                if (hasOrgs)
                {
                    toUpdate.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The model field is read at tap time, so a tap uses whichever
                            // SelectionModel was most recently set.
                            if (toUpdate.viewModel == null)
                            {
                                return;
                            }
                            toUpdate.showOrganizationInfo();
                        }
                    });
                }
                else
                {
                    toUpdate.setOnClickListener(null);
                }
            }
        });
    }

    public void showOrganizationInfo()
    {
        if (viewModel == null)
        {
            return;
        }

        // Each early return below leaves the tap without effect: no selection from the model, a
        // context that is not an Activity (the dialog needs its fragment manager), or a blank
        // location title.
        SelectionModel.SelectionResult orgSet = viewModel.createSelection();
        if (orgSet == null)
        {
            return;
        }

        Context context = getContext();
        if (!(context instanceof Activity))
        {
            return;
        }

        String titleText = orgSet.getLocationText(context);
        if (StringUtils.isNullOrWhiteSpace(titleText))
        {
            return;
        }

        OrganizationDatasourceDialog datasourceDialog = OrganizationDatasourceDialog.newInstance(orgSet.getOrganizations(), titleText);
        // Uses the platform fragment manager of the hosting activity, tagging the dialog
        // "OrganizationInfoPopup".
        datasourceDialog.show(((Activity) context).getFragmentManager(), "OrganizationInfoPopup");
    }
}
