/*
 * Builds a vertical list of custom feature link rows from an FdiLinksViewModel, with thin
 * separators between the rows. No layout is inflated; the rows are added in code each time the
 * items list changes. Any GetReadyItemViewModel of a different type is ignored.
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

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.FdiLinkViewModel;
import epic.mychart.android.library.appointments.viewmodels.FdiLinksViewModel;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;

import java.util.ArrayList;

public class CustomFeatureSectionView extends LinearLayout implements QuestionnaireDetailContract {
    @Keep
    public CustomFeatureSectionView(Context context) {
        super(context);
        initializeViews();
    }

    public CustomFeatureSectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public CustomFeatureSectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews();
    }

    private void initializeViews() {
        // No layout is inflated, and the children are created entirely by the items binding.
        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(@NonNull final GetReadyItemViewModel getReadyItem) {
        if (!(getReadyItem instanceof FdiLinksViewModel)) {
            return;
        }

        final FdiLinksViewModel viewModel = (FdiLinksViewModel) getReadyItem;
        PEBindingManager.removeBindingsFromObserver(this);

        viewModel.items.bindAndFire(this, new IPEChangeEventListener<Object, ArrayList<FdiLinkViewModel>>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable ArrayList<FdiLinkViewModel> oldValue, @Nullable ArrayList<FdiLinkViewModel> newValue) {
                updateFeatureItems((CustomFeatureSectionView) observerObject, oldValue, newValue);
            }

            public void updateFeatureItems(@NonNull final CustomFeatureSectionView view, @Nullable final ArrayList<FdiLinkViewModel> oldValue, @Nullable final ArrayList<FdiLinkViewModel> newValue) {
                // Removes all existing children before building, so each change replaces the list.
                // A null or empty list leaves the section with no children.
                view.removeAllViews();
                if (newValue == null || newValue.size() == 0) {
                    return;
                }

                // The flag is false only for the first row, so separators go between rows and
                // never before the first or after the last. For example, three links give five
                // children: link, separator, link, separator, link.
                boolean addSeparator = false;
                for (FdiLinkViewModel fdiLinkViewModel : newValue) {
                    if (addSeparator) {
                        // Insert a separator between items
                        view.addView(inflate(view.getContext(), R.layout.wp_thin_separator, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(view.getContext().getResources().getDimension(R.dimen.wp_separator_height))));
                    }
                    addSeparator = true;

                    // Each link gets its own CustomFeatureDetailView, which handles the tap for
                    // that link.
                    CustomFeatureDetailView fdiLinkView = new CustomFeatureDetailView(getContext());
                    fdiLinkView.setViewModel(fdiLinkViewModel);
                    view.addView(fdiLinkView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
    }
}
