/*
 * A SubwayView subclass that shows the component visits of an appointment as stops, filled from an
 * AppointmentLocationsPresenter. setViewModel ignores any other type, clears earlier bindings and
 * binds the presenter's items observable. On each change every AppointmentDetailViewModel becomes
 * a new ComponentVisitView with its details collapsed, and the full list is handed to setStops.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentLocationsPresenter;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.shared.Views.SubwayView;

import java.util.ArrayList;
import java.util.List;

//Uses subviews:
//ComponentVisitView
public class ComponentVisitSectionView extends SubwayView implements EcheckinDetailContract {

    @Keep
    public ComponentVisitSectionView(Context context) {
        super(context);
        initViews();
    }

    public ComponentVisitSectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ComponentVisitSectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Uses the general padding dimension rounded to whole pixels on all four sides.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        setPadding(padding, padding, padding, padding);
    }


    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        // Returns before clearing bindings, so a presenter bound earlier stays bound.
        if (!(viewModel instanceof AppointmentLocationsPresenter)) {
            return;
        }

        AppointmentLocationsPresenter locationsVm = (AppointmentLocationsPresenter)viewModel;

        //Remove all bindings from a previously bound view model
        PEBindingManager.removeBindingsFromObserver(this);

        //Bind stops to this view
        locationsVm.items.bindAndFire(this, new IPEChangeEventListener<ComponentVisitSectionView, ArrayList<AppointmentDetailViewModel>>() {
            @Override
            public void onChange(@NonNull ComponentVisitSectionView caller, @Nullable ArrayList<AppointmentDetailViewModel> prevValue, @Nullable ArrayList<AppointmentDetailViewModel> value) {
                bindStops(caller, prevValue, value);
            }

            public void bindStops(@NonNull ComponentVisitSectionView caller, @Nullable ArrayList<AppointmentDetailViewModel> prevValue, @Nullable ArrayList<AppointmentDetailViewModel> value) {
                // A fresh list is built on every change; a null item list results in an empty list
                // being passed to setStops.
                List<View> subwayStops = new ArrayList<>();
                if (value != null) {
                    for(AppointmentDetailViewModel vm : value) {
                        ComponentVisitView componentView = new ComponentVisitView(caller.getContext());
                        componentView.setViewModel(vm);
                        // Each new stop has its details collapsed before it is added.
                        componentView.collapseDetails(false);
                        subwayStops.add(componentView);
                    }
                }
                // The whole set of stops is passed in at once, keeping the presenter's item order.
                caller.setStops(subwayStops);
            }
        });
    }
}
