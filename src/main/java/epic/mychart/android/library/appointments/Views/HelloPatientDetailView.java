/*
 * Binds a get-ready item card and passes its action click to a HelloPatientViewModel. The
 * superclass receives every view model. This class keeps one only when it is a
 * HelloPatientViewModel, and it uses that model just for the click.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.HelloPatientViewModel;

public class HelloPatientDetailView extends FutureDetailItemView implements QuestionnaireDetailContract {

    @Nullable
    private HelloPatientViewModel appointmentModel;

    @Keep
    public HelloPatientDetailView(Context context) {
        super(context);
    }

    public HelloPatientDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelloPatientDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClicked() {
        // Clicks that arrive before a matching model has been set are ignored.
        if (appointmentModel != null) {
            appointmentModel.onButtonClicked();
        }
    }

    @Override
    public void setViewModel(@NonNull GetReadyItemViewModel viewModel) {
        super.setViewModel(viewModel);
        if (viewModel instanceof HelloPatientViewModel) {
            this.appointmentModel = (HelloPatientViewModel) viewModel;
        }
    }
}
