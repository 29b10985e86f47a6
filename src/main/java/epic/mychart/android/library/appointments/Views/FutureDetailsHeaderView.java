/*
 * Fills the header of a future appointment's details with the visit type, the date, and an
 * organization label that can carry an external-data icon. setViewModel accepts only a
 * HeaderViewModel and binds five of its properties after clearing earlier bindings held for this
 * view, so each property change updates just its own part. The organization label's visibility
 * follows isActionable alone, while its text and icon come from separate properties. The label can
 * therefore hold text and still stay hidden.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.appointments.viewmodels.HeaderViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ExternalDataCompoundLabel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

public class FutureDetailsHeaderView extends FrameLayout implements EcheckinDetailContract {
    private TextView visitTypeLabel;
    private TextView dateLabel;
    private ExternalDataCompoundLabel organizationLabel;

    @Keep
    public FutureDetailsHeaderView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public FutureDetailsHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureDetailsHeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated without a root, so the layout's own root params are not applied; addView
        // supplies full width and content height instead.
        View view = inflate(getContext(), R.layout.wp_future_details_header_view, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        visitTypeLabel = view.findViewById(R.id.wp_future_details_header_visit_type_label);
        dateLabel = view.findViewById(R.id.wp_future_details_header_date_label);
        organizationLabel = view.findViewById(R.id.wp_future_details_organization_compound_label);
        // The organization icon uses the large external image size, not the medium size used for
        // the icon on the appointment list card.
        organizationLabel.setImageSizeResource(R.dimen.wp_external_image_large_size);

        // Visit type and date text take server color 3 once at construction; the organization
        // label gets its style when its text is set.
        int textColor = SessionStore.getServerColor3();
        visitTypeLabel.setTextColor(textColor);
        dateLabel.setTextColor(textColor);
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        // Non-header models are ignored, leaving the earlier bindings and text in place.
        if (!(viewModel instanceof HeaderViewModel)) {
            return;
        }
        final HeaderViewModel headerViewModel = (HeaderViewModel)viewModel;

        // Cleared after the type check, so an ignored model does not drop the current model's
        // bindings.
        PEBindingManager.removeBindingsFromObserver(this);

        headerViewModel.titleText.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object oLabel2, @Nullable Object oldTextProvider, @Nullable Object newTextProvider) {
                updateVisitType((FutureDetailsHeaderView) oLabel2, (TextProvider) oldTextProvider, (TextProvider) newTextProvider);
            }

            public void updateVisitType(@NonNull FutureDetailsHeaderView label, @Nullable TextProvider oldTextProvider, @Nullable TextProvider newTextProvider) {
                // A null provider passes null text to TextViewUtils.setText; otherwise the
                // provider is rendered with getString.
                TextViewUtils.setText(label.visitTypeLabel, newTextProvider == null ? null : newTextProvider.getString(getContext()));
            }
        });

        headerViewModel.dateText.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object oLabel2, @Nullable Object oldTextProvider, @Nullable Object newTextProvider) {
                updateDate((FutureDetailsHeaderView) oLabel2, (TextProvider) oldTextProvider, (TextProvider) newTextProvider);
            }

            public void updateDate(@NonNull FutureDetailsHeaderView label, @Nullable TextProvider oldTextProvider, @Nullable TextProvider newTextProvider) {
                TextViewUtils.setText(label.dateLabel, newTextProvider == null ? null : newTextProvider.getString(getContext()));
            }
        });

        headerViewModel.organizationText.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object oLabel2, @Nullable Object oldTextProvider, @Nullable Object newTextProvider) {
                updateOrganization((FutureDetailsHeaderView) oLabel2, (TextProvider) oldTextProvider, (TextProvider) newTextProvider);
            }

            public void updateOrganization(@NonNull FutureDetailsHeaderView label, @Nullable TextProvider oldTextProvider, @Nullable TextProvider newTextProvider) {
                // Text is always set with the tertiary body style, whether or not the label is
                // currently visible.
                label.organizationLabel.setLabelText(newTextProvider == null ? null : newTextProvider.getString(getContext()), R.style.WP_Text_Body_Tertiary);
            }
        });

        headerViewModel.isActionable.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object oLabel2, @Nullable Object oldValue, @Nullable Object newValue) {
                updateExternalIconVisibility((FutureDetailsHeaderView) oLabel2, (Boolean) oldValue, (Boolean) newValue);
            }

            public void updateExternalIconVisibility(@NonNull FutureDetailsHeaderView label, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                // Only an explicit true shows the label. Null and false both hide it with GONE, so
                // it takes no space.
                if (newValue != null && newValue){
                    // Nothing here turns the external icon off again, so the flag carries over to
                    // later binds.
                    label.organizationLabel.setShowExternalIcon(true);
                    label.organizationLabel.setVisibility(VISIBLE);
                } else {
                    label.organizationLabel.setVisibility(GONE);
                }
            }
        });

        headerViewModel.organizationInfo.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object oLabel2, Object oldValue, Object newValue) {
                updateOrganizationIcon((FutureDetailsHeaderView) oLabel2, (OrganizationInfo) oldValue, (OrganizationInfo) newValue);
            }

            public void updateOrganizationIcon(FutureDetailsHeaderView label, OrganizationInfo oldValue, OrganizationInfo newValue) {
                // Only external organizations set the icon; an internal or null value leaves
                // whatever icon the label already had.
                if (newValue != null && newValue.getExternal()) {
                    label.organizationLabel.setIcon(newValue);
                }
            }
        });
    }
}
