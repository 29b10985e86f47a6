/*
 * A vertical LinearLayout that lists surgical cases, adding one CaseView per SurgicalCaseViewModel
 * from a SurgicalCasesPresenter. It binds to the presenter's cases observable. On each change it
 * removes every child and builds new CaseViews in list order, so no case view is reused between
 * updates.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.appointments.viewmodels.SurgicalCaseViewModel;
import epic.mychart.android.library.appointments.viewmodels.SurgicalCasesPresenter;

import java.util.List;

public class CaseSectionView extends LinearLayout implements EcheckinDetailContract {

    @Keep
    public CaseSectionView(Context context) {
        super(context);
        initViews();
    }

    public CaseSectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CaseSectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Presets full width and wrap-content height when no params exist yet, so that a parent
        // adding this view without its own params keeps these; existing params are adjusted in
        // place instead.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null)
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        // Another view model type returns before any binding is removed, so bindings from an
        // earlier presenter stay active.
        if (!(viewModel instanceof SurgicalCasesPresenter)) {
            return;
        }

        final SurgicalCasesPresenter caseSectionVm = (SurgicalCasesPresenter)viewModel;
        PEBindingManager.removeBindingsFromObserver(this);

        caseSectionVm.cases.bindAndFire(this, new IPEChangeEventListener<CaseSectionView, List<SurgicalCaseViewModel>>() {
            @Override
            public void onChange(@NonNull CaseSectionView caller, @Nullable List<SurgicalCaseViewModel> prevValue, @Nullable List<SurgicalCaseViewModel> value) {
                bindCases(caller, prevValue, value);
            }

            public void bindCases(@NonNull CaseSectionView caller, @Nullable List<SurgicalCaseViewModel> prevValue, @Nullable List<SurgicalCaseViewModel> value) {
                // Clearing every child first means a null or empty list leaves the section with no
                // case views.
                caller.removeAllViews();
                if (value != null && value.size() != 0) {
                    for (final SurgicalCaseViewModel vm : value) {
                        // A new CaseView is created and filled for each case on every update, and
                        // views are added in list order.
                        CaseView view = new CaseView(caller.getContext());

                        view.setViewModel(vm);
                        caller.addView(view);
                    }
                }
            }
        });
    }
}
