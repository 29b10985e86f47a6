/*
 * Shows an inpatient location card driven by the observable properties of a
 * LocationDetailsViewModel. The card has a location name, arrival location, address, instructions,
 * a phone label, and map, calendar and call buttons. setViewModel stores the model, clears this
 * view's earlier bindings, then registers one listener per property with bindAndFire. Each
 * listener gets this view as its observer and updates labels, button visibility, click handlers or
 * accessibility flags from the new value. Button clicks call back into the stored model. The
 * address container's visibility is recomputed whenever the address text or the map button
 * changes.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.appointments.viewmodels.LocationDetailsViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Custom view that displays the inpatient location details of a future appointment.
 */
public class InpatientDetailsView extends FrameLayout implements EcheckinDetailContract {
    private TextView locationNameLabel;
    private TextView arrivalLocationLabel;
    private TextView addressLabel;
    private TextView arrivalInstructionsLabel;
    private TextView phoneLabel;
    private VerticalIconTextButton mapButton;
    private VerticalIconTextButton calendarButton;
    private VerticalIconTextButton callButton;
    /**
     * Holds the address information. updateAddressVisibility shows it only while the map button or
     * the address label is VISIBLE.
     */
    private LinearLayout addressContainer;

    /**
     * The last LocationDetailsViewModel passed to setViewModel. Button click handlers read this
     * field when the click happens, not when they were created, so they always act on the current
     * model.
     */
    @Nullable private LocationDetailsViewModel inpatientViewModel;

    @Keep
    public InpatientDetailsView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public InpatientDetailsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InpatientDetailsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflation attaches the layout to this frame, then every child field is looked up. This must
     * finish before setViewModel runs, because the listeners dereference these fields without null
     * checks.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_inpatient_location, this);
        locationNameLabel = findViewById(R.id.wp_location_name_label);
        arrivalLocationLabel = findViewById(R.id.wp_futureappointment_arrivallocation);
        addressLabel = findViewById(R.id.wp_location_address_label);
        arrivalInstructionsLabel = findViewById(R.id.wp_arrival_instructions_label);
        phoneLabel = findViewById(R.id.wp_location_phone_label);
        mapButton = findViewById(R.id.wp_map_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        callButton = findViewById(R.id.wp_call_button);
        addressContainer = findViewById(R.id.wp_address_information_container);
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        // Other AppointmentViewModel2 types return before anything changes. The stored model and
        // the existing bindings stay as they were.
        if (!(viewModel instanceof LocationDetailsViewModel)) return; // Don't care about this viewModel

        final LocationDetailsViewModel detailsView = (LocationDetailsViewModel) viewModel;
        // The model is stored before any binding is made, so a click handler installed by a
        // listener already finds it in the field.
        this.inpatientViewModel = detailsView;

        // Make sure that this view doesn't observe multiple viewModels
        PEBindingManager.removeBindingsFromObserver(this);

        // Each listener casts the observer back to InpatientDetailsView and works on that instance
        // instead of the enclosing one. For text properties, a null TextProvider passes null text
        // to TextViewUtils.setText. Otherwise the provider is resolved to a string with the
        // observer's context. The old value is received but never used.
        detailsView.locationName.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateLocationName((InpatientDetailsView) observer, (TextProvider) oldData, (TextProvider) newData);
            }

            public void updateLocationName(@NonNull InpatientDetailsView detailsView, @Nullable TextProvider oldData, @Nullable TextProvider newData) {
                TextViewUtils.setText(detailsView.locationNameLabel, newData == null ? null : newData.getString(detailsView.getContext()));
            }
        });

        // The model's locationDetail property feeds the arrival location label, not a separate
        // detail field.
        detailsView.locationDetail.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateArrivalLocation((InpatientDetailsView) observer, (TextProvider) oldData, (TextProvider) newData);
            }

            public void updateArrivalLocation(@NonNull InpatientDetailsView detailsView, @Nullable TextProvider oldData, @Nullable TextProvider newData) {
                TextViewUtils.setText(detailsView.arrivalLocationLabel, newData == null ? null : newData.getString(detailsView.getContext()));
            }
        });

        detailsView.address.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateAddress((InpatientDetailsView) observer, (TextProvider) oldData, (TextProvider) newData);
            }

            // After the address text is written, the container's visibility is recomputed from the
            // address label's current visibility and the map button's.
            public void updateAddress(@NonNull InpatientDetailsView detailsView, @Nullable TextProvider oldData, @Nullable TextProvider newData) {
                TextViewUtils.setText(detailsView.addressLabel, newData == null ? null : newData.getString(detailsView.getContext()));
                detailsView.updateAddressVisibility();
            }
        });

        // The model's extraDetail property feeds the arrival instructions label.
        detailsView.extraDetail.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateArrivalInstructions((InpatientDetailsView) observer, (TextProvider) oldData, (TextProvider) newData);
            }

            public void updateArrivalInstructions(@NonNull InpatientDetailsView detailsView, @Nullable TextProvider oldData, @Nullable TextProvider newData) {
                TextViewUtils.setText(detailsView.arrivalInstructionsLabel, newData == null ? null : newData.getString(detailsView.getContext()));

            }
        });

        detailsView.phone.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updatePhone((InpatientDetailsView) observer, (TextProvider) oldData, (TextProvider) newData);
            }

            public void updatePhone(@NonNull InpatientDetailsView detailsView, @Nullable TextProvider oldData, @Nullable TextProvider newData) {
                TextViewUtils.setText(detailsView.phoneLabel, newData == null ? null : newData.getString(detailsView.getContext()));
            }
        });

        // The call button's visible content comes from this IconData. Its spoken description comes
        // separately from the callLabel binding below, so the two can change independently.
        detailsView.callButton.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateCallButton((InpatientDetailsView) observer, (IconData) oldData, (IconData) newData);
            }

            public void updateCallButton(@NonNull final InpatientDetailsView detailsView, @Nullable IconData oldData, @Nullable IconData newData) {
                // With no call data, the button is hidden and its click listener removed. The
                // phone label goes back to automatic accessibility importance, so it can be
                // announced again.
                if (newData == null) {
                    detailsView.callButton.setOnClickListener(null);
                    detailsView.callButton.setVisibility(GONE);
                    detailsView.phoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    // With call data, the button is shown and filled, and the phone label is
                    // marked not important for accessibility. A new click listener replaces any
                    // previous one on each change.
                    detailsView.callButton.setVisibility(VISIBLE);
                    detailsView.callButton.setViewModel(newData);
                    detailsView.phoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    detailsView.callButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The guard covers a click when no model is stored in the field.
                            if (detailsView.inpatientViewModel != null) {
                                detailsView.inpatientViewModel.onPhoneClicked(detailsView.getContext());
                            }
                        }
                    });
                }
            }
        });

        // Sets only the call button's content description. A null provider passes null to
        // setContentDescription.
        detailsView.callLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateCallButtonDescription((InpatientDetailsView) observer, (TextProvider) oldData, (TextProvider) newData);
            }

            public void updateCallButtonDescription(@NonNull InpatientDetailsView detailsView, @Nullable TextProvider oldData, @Nullable TextProvider newData) {
                detailsView.callButton.setContentDescription(newData == null ? null : newData.getString(detailsView.getContext()));
            }
        });

        detailsView.directionsButton.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateMapButton((InpatientDetailsView) observer, (IconData) oldData, (IconData) newData);
            }

            // Null data hides the map button and removes its listener. Non-null data shows it,
            // fills it and installs a handler that calls onAddressClicked. Both branches end by
            // recomputing the address container, because the map button's visibility is one of its
            // two inputs.
            public void updateMapButton(@NonNull final InpatientDetailsView detailsView, @Nullable IconData oldData, @Nullable IconData newData) {
                if (newData == null) {
                    detailsView.mapButton.setVisibility(GONE);
                    detailsView.mapButton.setOnClickListener(null);
                } else {
                    detailsView.mapButton.setVisibility(VISIBLE);
                    detailsView.mapButton.setViewModel(newData);
                    detailsView.mapButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (detailsView.inpatientViewModel != null) {
                                detailsView.inpatientViewModel.onAddressClicked(detailsView.getContext());
                            }
                        }
                    });
                }
                // For example, with the address label GONE, a null direction value makes the
                // container GONE, while a non-null one makes it VISIBLE.
                detailsView.updateAddressVisibility();
            }
        });

        // Sets only the map button's content description. Its visible content comes from the
        // directionsButton binding.
        detailsView.directionsLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateMapButtonDescription((InpatientDetailsView) observer, (TextProvider) oldData, (TextProvider) newData);
            }

            public void updateMapButtonDescription(@NonNull InpatientDetailsView detailsView, @Nullable TextProvider oldData, @Nullable TextProvider newData) {
                detailsView.mapButton.setContentDescription(newData == null ? null : newData.getString(detailsView.getContext()));
            }
        });

        detailsView.calendarButton.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateCalendarButton((InpatientDetailsView) observer, (IconData) oldData, (IconData) newData);
            }

            // Null data hides the calendar button and removes its listener. Non-null data shows
            // it, fills it and installs a click handler that reads the stored model at click time.
            public void updateCalendarButton(@NonNull final InpatientDetailsView detailsView, @Nullable IconData oldData, @Nullable IconData newData) {
                if (newData == null) {
                    detailsView.calendarButton.setVisibility(GONE);
                    detailsView.calendarButton.setOnClickListener(null);
                } else {
                    detailsView.calendarButton.setVisibility(VISIBLE);
                    detailsView.calendarButton.setViewModel(newData);
                    detailsView.calendarButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (detailsView.inpatientViewModel != null) {
                                detailsView.inpatientViewModel.onCallClicked();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the address container if either input is exactly VISIBLE, otherwise hides it with
     * GONE. An INVISIBLE map button or label counts as hidden. For example, map button GONE with
     * address label VISIBLE gives VISIBLE, and both GONE gives GONE.
     */
    private void updateAddressVisibility() {
        if (mapButton.getVisibility() == VISIBLE || addressLabel.getVisibility() == VISIBLE) {
            addressContainer.setVisibility(VISIBLE);
        } else {
            addressContainer.setVisibility(GONE);
        }
    }
}
