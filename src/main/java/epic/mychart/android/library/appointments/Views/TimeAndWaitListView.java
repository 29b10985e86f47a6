/*
 * Stacks a time section above a wait-list section and shows or hides each one as bound model
 * properties change. setViewModel only acts on the actions view model subtype. It clears this
 * view's earlier bindings and then binds two properties with bindAndFire. When a property's value
 * is null, its section is set to GONE. When the value is non-null, the section is made visible and
 * the value is passed to that child's setViewModel. The background colour is read from the session
 * store once, when the view is built.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.appointments.viewmodels.AppointmentActionsViewModel2;
import epic.mychart.android.library.appointments.viewmodels.AppointmentActions;
import epic.mychart.android.library.appointments.viewmodels.WaitListSection;
import epic.mychart.android.library.utilities.SessionStore;

public class TimeAndWaitListView extends FrameLayout implements EcheckinDetailContract {

    /**
     * Driven by the detailsViewModel property and hidden while that property is null.
     */
    private TimeView timeView;
    /**
     * Driven by the videoViewModel property and hidden while that property is null.
     */
    private WaitListDetailView waitListDetailView;

    @Keep
    public TimeAndWaitListView(Context context) {
        super(context);
        initViews();
    }

    public TimeAndWaitListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TimeAndWaitListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_time_and_wait_list_action_container, this);

        timeView = (TimeView)findViewById(R.id.wp_time_view);
        waitListDetailView = (WaitListDetailView)findViewById(R.id.wp_wait_list_detail_view);
        // The colour is read only here, so a change to the stored colour later does not reach a
        // view that already exists.
        setBackgroundColor(SessionStore.getContainerBackgroundColor());
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        // Other subtypes return before the bindings are cleared, so the existing bindings stay
        // active.
        if (!(viewModel instanceof AppointmentActionsViewModel2)) {
            return;
        }

        final AppointmentActionsViewModel2 actionsModel = (AppointmentActionsViewModel2)viewModel;

        // Clearing the bindings here keeps listeners from a previously bound model from updating
        // this view alongside the new one.
        PEBindingManager.removeBindingsFromObserver(this);

        // Values of this property are cast to AppointmentActions and passed to TimeView.
        actionsModel.detailsViewModel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onChange(@NonNull Object target, @Nullable Object oldValue, @Nullable Object newValue) {
                TimeAndWaitListView timeAndWaitListView = (TimeAndWaitListView)target;
                AppointmentActions prevModel = (AppointmentActions)oldValue;
                AppointmentActions newModel = (AppointmentActions)newValue;

                onTimeChanged(timeAndWaitListView, prevModel, newModel);
            }

            public void onTimeChanged(@NonNull TimeAndWaitListView timeAndWaitListView, @Nullable AppointmentActions prevModel, @Nullable AppointmentActions newModel) {
                // A null model collapses the time section instead of showing stale text.
                if (newModel == null) {
                    timeAndWaitListView.timeView.setVisibility(GONE);
                }
                else {
                    timeAndWaitListView.timeView.setVisibility(VISIBLE);
                    timeAndWaitListView.timeView.setViewModel(newModel);
                }
            }
        });

        // Values of videoViewModel are cast to WaitListSection and go to the wait-list detail
        // view.
        actionsModel.videoViewModel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onChange(@NonNull Object target, @Nullable Object oldValue, @Nullable Object newValue) {
                TimeAndWaitListView timeAndWaitListView = (TimeAndWaitListView)target;
                WaitListSection prevSection = (WaitListSection) oldValue;
                WaitListSection newSection = (WaitListSection) newValue;

                onWaitListChanged(timeAndWaitListView, prevSection, newSection);
            }

            public void onWaitListChanged(@NonNull TimeAndWaitListView timeAndWaitListView, @Nullable WaitListSection prevSection, @Nullable WaitListSection newSection) {
                // A null section collapses the wait-list view, so only the time section takes up
                // space.
                if (newSection == null) {
                    timeAndWaitListView.waitListDetailView.setVisibility(GONE);
                }
                else {
                    timeAndWaitListView.waitListDetailView.setVisibility(VISIBLE);
                    timeAndWaitListView.waitListDetailView.setViewModel(newSection);
                }
            }
        });
    }
}
