/*
 * Shows a card with the provider's photo, name and type, the department's name, arrival location
 * and instructions, its address and phone number, and call and directions buttons, all driven by
 * an AppointmentDetailsViewModel. setViewModel stores the model, drops this view's old bindings,
 * then binds each observable with bindAndFire. Every part is therefore set at once and refreshed
 * whenever its value changes. The button and photo listeners read the stored model field, so they
 * act on the model bound most recently. The public helpers adjust the card's look for the screen
 * that contains it.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailsViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * View showing the provider and department information.
 *
 */
public class ProviderDepartmentView extends FrameLayout implements EcheckinDetailContract {

    private VerticalIconTextButton callButton;
    private VerticalIconTextButton mapButton;
    private ProviderImageView providerImageView;
    private CardView cardView;
    private FrameLayout root;
    private TextView providerNameLabel;
    private TextView providerTypeLabel;
    private TextView departmentNameLabel;
    private TextView arrivalLocationLabel;
    private TextView departmentAddressLabel;
    private TextView arrivalInstructionsLabel;
    private TextView departmentPhoneLabel;
    /**
     * Set only by setViewModel and null until then; listeners check it before calling into it.
     */
    @Nullable
    private AppointmentDetailsViewModel viewModel;

    @Keep
    public ProviderDepartmentView(Context context) {
        super(context);
        initViews();
    }

    public ProviderDepartmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProviderDepartmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this view as the root attaches the layout under this FrameLayout; wp_root
        // is the inner container that resetPadding changes.
        View rootView = inflate(getContext(), R.layout.wp_provider_department_view, this);
        root = rootView.findViewById(R.id.wp_root);
        cardView = rootView.findViewById(R.id.wp_card_view);
        providerNameLabel = rootView.findViewById(R.id.wp_provider_name_label);
        providerTypeLabel = rootView.findViewById(R.id.wp_provider_type_label);
        departmentNameLabel = rootView.findViewById(R.id.wp_department_name_label);
        arrivalLocationLabel = rootView.findViewById(R.id.wp_arrival_location_label);
        departmentAddressLabel = rootView.findViewById(R.id.wp_department_address_label);
        arrivalInstructionsLabel = rootView.findViewById(R.id.wp_arrival_instructions_label);
        departmentPhoneLabel = rootView.findViewById(R.id.wp_department_phone_label);
        providerImageView = rootView.findViewById(R.id.wp_provider_image_view);
        callButton = rootView.findViewById(R.id.wp_call_button);
        mapButton = rootView.findViewById(R.id.wp_map_button);
    }

    /**
     * Set the view model for this view.  The view model is
     * bound to the view so that changes to the view model are pushed to this view.
     *
     * @param appointmentViewModel2   The viewModel containing all of the needed info.
     */
    @Override
    public void setViewModel(final @NonNull AppointmentViewModel2 appointmentViewModel2) {
        // Any other AppointmentViewModel2 subtype is ignored, and the view keeps its previous
        // model and bindings.
        if (!(appointmentViewModel2 instanceof AppointmentDetailsViewModel)) {
            return;
        }
        AppointmentDetailsViewModel viewModel = (AppointmentDetailsViewModel) appointmentViewModel2;
        // Must be stored before the bindings. The photo listener fires during bindAndFire and
        // reads providerName through this field; if it were assigned later, the first photo would
        // get an empty name.
        this.viewModel = viewModel;
        // Drops bindings from any previously shown model, so old models no longer push text into
        // this view.
        PEBindingManager.removeBindingsFromObserver(this);
        // Each text binding below follows one pattern: a null TextProvider clears its label,
        // otherwise the string is resolved with this view's context.
        viewModel.providerName.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateText((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateText(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                TextViewUtils.setText(connector.providerNameLabel, newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        // The admitting text fills the provider type label.
        viewModel.admittingLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateText((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateText(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                TextViewUtils.setText(connector.providerTypeLabel, newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        viewModel.departmentLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateText((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateText(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                TextViewUtils.setText(connector.departmentNameLabel, newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        viewModel.arrivalLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateText((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateText(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                TextViewUtils.setText(connector.arrivalLocationLabel, newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        viewModel.addressLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateText((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateText(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                TextViewUtils.setText(connector.departmentAddressLabel, newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        // The visit type text fills the label that the layout calls arrival instructions.
        viewModel.visitTypeLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateText((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateText(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                TextViewUtils.setText(connector.arrivalInstructionsLabel, newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        viewModel.phoneLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateText((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateText(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                TextViewUtils.setText(connector.departmentPhoneLabel, newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        // Shows the call button only while the model supplies icon data, and changes the phone
        // label's accessibility with it.
        viewModel.callButton.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateCallButton((ProviderDepartmentView) connector, (IconData) oldValue, (IconData) newValue);
            }

            public void updateCallButton(@NonNull final ProviderDepartmentView department, @Nullable IconData oldValue, @Nullable IconData newValue) {
                // Without icon data the button is hidden, its listener is cleared, and the phone
                // label goes back to AUTO accessibility so screen readers can reach it again.
                if (newValue == null) {
                    department.callButton.setOnClickListener(null);
                    department.callButton.setVisibility(GONE);
                    department.departmentPhoneLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    department.callButton.setVisibility(VISIBLE);
                    department.callButton.setViewModel(newValue);
                    // While the call button is shown, the phone label is left out of
                    // accessibility, so it is not announced separately from the button.
                    department.departmentPhoneLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    // The listener reads department.viewModel when clicked and passes the current
                    // context to openCall.
                    department.callButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (department.viewModel != null) {
                                department.viewModel.openCall(department.getContext());
                            }
                        }
                    });
                }
            }
        });
        // The call button's spoken label is bound separately from its icon; a null provider clears
        // the content description.
        viewModel.callAccessibilityLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateCallAccessibility((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateCallAccessibility(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                connector.callButton.setContentDescription(newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        // Same pattern as the call button, but for the map button and the address label, with
        // openDirections on click.
        viewModel.directionsButton.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateDirectionsButton((ProviderDepartmentView) connector, (IconData) oldValue, (IconData) newValue);
            }

            public void updateDirectionsButton(@NonNull final ProviderDepartmentView department, @Nullable IconData oldValue, @Nullable IconData newValue) {
                if (newValue == null) {
                    department.mapButton.setVisibility(GONE);
                    department.mapButton.setOnClickListener(null);
                    department.departmentAddressLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    department.mapButton.setVisibility(VISIBLE);
                    department.mapButton.setViewModel(newValue);
                    department.departmentAddressLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    department.mapButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (department.viewModel != null) {
                                department.viewModel.openDirections(department.getContext());
                            }
                        }
                    });
                }
            }
        });
        // A null provider clears the map button's content description.
        viewModel.directionsAccessibilityLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateDirectionsAccessibility((ProviderDepartmentView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateDirectionsAccessibility(@NonNull ProviderDepartmentView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                connector.mapButton.setContentDescription(newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });
        // Shows the photo only when an image reference is present, and passes the provider name
        // along with it.
        viewModel.providerImage.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateImage((ProviderDepartmentView) connector, (ImageReference) oldValue, (ImageReference) newValue);
            }

            public void updateImage(@NonNull ProviderDepartmentView connector, @Nullable ImageReference oldValue, @Nullable ImageReference newValue) {
                if (newValue == null) {
                    connector.providerImageView.setVisibility(GONE);
                } else {
                    connector.providerImageView.setVisibility(VISIBLE);
                    // Uses the name's current value, not a binding. With no model or no name, the
                    // image view gets an empty string instead of null.
                    TextProvider providerName = connector.viewModel == null ? null : connector.viewModel.providerName.getValue();
                    String providerNameStr = providerName == null? null : providerName.getString(connector.getContext());
                    connector.providerImageView.setProviderImage(newValue, providerNameStr == null ? "" : providerNameStr);
                }
            }
        });
    }

    /**
     * Flattens the card by setting its elevation to zero.
     */
    public void resetElevation() {
        cardView.setElevation(0f);
    }

    /**
     * Zeroes the inner root's padding; the card's margins are handled by removeMargin.
     */
    public void resetPadding() {
        root.setPadding(0, 0, 0, 0);
    }

    /**
     * Hides the provider part (photo, name and type) when the provider is shown elsewhere, as in
     * a component visit.
     */
    public void hideHeader() {
        // The photo binding sets the image view back to VISIBLE whenever it fires with a non-null
        // image, so call this after setViewModel.
        providerImageView.setVisibility(GONE);
        providerNameLabel.setVisibility(GONE);
        providerTypeLabel.setVisibility(GONE);
    }

    /**
     * Removes the outer margins, so the view lines up with the view that contains it.
     */
    public void removeMargin() {
        // Margins can only be changed when the card's layout params support them; otherwise
        // nothing happens. Reapplying the params makes the change take effect.
        if (cardView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            cardView.setLayoutParams(params);
        }
    }
}
