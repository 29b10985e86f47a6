/*
 * Renders a titled section whose rows mirror a presenter's observable item list. setViewModel
 * binds the section title to a header view and the list of item entries to a container. Each entry
 * becomes an item view, created by reflection from its type and wrapped with a thin separator
 * below it. A full change rebuilds every row, while insert, delete and replace events add or
 * remove rows at the event's index range. Entries without a view model still get a hidden row, so
 * container child i stays matched to list entry i, which the index-based updates rely on.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemType;
import epic.mychart.android.library.appointments.viewmodels.GetReadyPresenter;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.display.SelectionModel;

import java.lang.reflect.Constructor;
import java.util.List;

public class GetReadySectionView extends LinearLayout implements EcheckinDetailContract {
    private SectionHeaderView headerView;
    private LinearLayout detailContainer;

    @Keep
    public GetReadySectionView(Context context) {
        super(context);
        initViews();
    }

    public GetReadySectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GetReadySectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated with this as root, so the layout's children sit directly in this LinearLayout.
        inflate(getContext(), R.layout.wp_get_ready_section_view, this);
        headerView = findViewById(R.id.wp_section_header_view);
        detailContainer = findViewById(R.id.wp_detail_view_container);
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        // Only a GetReadyPresenter can drive the section; other models are ignored without
        // clearing the current bindings.
        if (!(viewModel instanceof GetReadyPresenter)) {
            return;
        }
        GetReadyPresenter presenter = (GetReadyPresenter) viewModel;
        // Removes bindings this view holds from an earlier presenter, so only the new presenter's
        // title and list drive the section.
        PEBindingManager.removeBindingsFromObserver(this);

        presenter.sectionTitle.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object view, @Nullable Object oldTitle, @Nullable Object newTitle) {
                updateHeader((GetReadySectionView) view, (SelectionModel) oldTitle, (SelectionModel) newTitle);
            }

            public void updateHeader(@NonNull GetReadySectionView view, @Nullable SelectionModel old, @Nullable SelectionModel latest) {
                // A null title hides the header; the rows are unaffected.
                if (latest == null) {
                    headerView.setVisibility(GONE);
                } else {
                    headerView.setVisibility(VISIBLE);
                    headerView.setViewModel(latest);
                }
            }
        });

        presenter.itemManager.items.bindAndFire(this, new IPEListEventListener() {
            @Override
            public void onChange(@NonNull Object view, @Nullable List oldItems, @NonNull List newItems) {
                rebuildItems((GetReadySectionView) view, oldItems, newItems);
            }

            @Override
            public void onDelete(@NonNull Object view, @NonNull List oldItems, @NonNull List newItems, @NonNull PEIndexRange removedRange) {
                removeItems((GetReadySectionView) view, oldItems, newItems, removedRange);
            }

            @Override
            public void onInsert(@NonNull Object view, @NonNull List oldItems, @NonNull List newItems, @NonNull PEIndexRange insertedRange) {
                insertItems((GetReadySectionView) view, oldItems, newItems, insertedRange);
            }

            @Override
            public void onReplace(@NonNull Object view, @NonNull List oldItems, @NonNull List newItems, @NonNull PEIndexRange removedRange, @NonNull PEIndexRange insertedRange) {
                replaceItems((GetReadySectionView) view, oldItems, newItems, removedRange, insertedRange);
            }

            public void rebuildItems(@NonNull GetReadySectionView viewModel, @Nullable List<GetReadyPresenter.ItemListManager.ItemEntry> oldItems, @NonNull List<GetReadyPresenter.ItemListManager.ItemEntry> newItems) {
                // Full rebuild: every old row is dropped and one new row is built per entry. For
                // example, three entries, one without a view model, give three rows with one
                // hidden.
                detailContainer.removeAllViews();
                for (GetReadyPresenter.ItemListManager.ItemEntry item : newItems) {
                    QuestionnaireDetailContract view = viewModel.createItemView(item.type);
                    SeparatedItemView separatedView = new SeparatedItemView(getContext(), view);
                    // Hidden rather than skipped, so row indexes stay aligned with the list.
                    if (item.viewModel == null) {
                        separatedView.setVisibility(GONE);
                    } else {
                        view.setViewModel(item.viewModel);
                    }
                    detailContainer.addView(separatedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }

            public void insertItems(@NonNull GetReadySectionView viewModel, @NonNull List<GetReadyPresenter.ItemListManager.ItemEntry> oldItems, @NonNull List<GetReadyPresenter.ItemListManager.ItemEntry> newItems, @NonNull PEIndexRange insertedRange) {
                // Rows are added in ascending order at their final index. For example, range [2,4)
                // on a four-row container puts entry 2 at child 2 and entry 3 at child 3, and the
                // former rows 2 and 3 end at 4 and 5.
                for (int i = insertedRange.getLowerBound(); i < insertedRange.getUpperBoundExclusive(); i++) {
                    GetReadyPresenter.ItemListManager.ItemEntry item = newItems.get(i);
                    QuestionnaireDetailContract view = viewModel.createItemView(item.type);
                    SeparatedItemView separatedView = new SeparatedItemView(getContext(), view);
                    if (item.viewModel == null) {
                        separatedView.setVisibility(GONE);
                    } else {
                        view.setViewModel(item.viewModel);
                    }
                    detailContainer.addView(separatedView, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }

            public void removeItems(@NonNull GetReadySectionView viewModel, @NonNull List<GetReadyPresenter.ItemListManager.ItemEntry> oldItems, @NonNull List<GetReadyPresenter.ItemListManager.ItemEntry> newItems, @NonNull PEIndexRange removedRange) {
                // Removed from the highest index down, so removing one row does not shift the rows
                // still to be removed. For example, range [1,3) removes child 2, then child 1.
                for (int i = removedRange.getUpperBoundExclusive() - 1; i >= removedRange.getLowerBound(); i--) {
                    detailContainer.removeViewAt(i);
                }
            }

            public void replaceItems(@NonNull GetReadySectionView view, @NonNull List<GetReadyPresenter.ItemListManager.ItemEntry> oldItems, @NonNull List<GetReadyPresenter.ItemListManager.ItemEntry> newItems, @NonNull PEIndexRange removedRange, @NonNull PEIndexRange insertedRange) {
                // Replace removes the old range first, then inserts the new range using newItems
                // indexes. The two ranges can differ in size: removing [1,3) and inserting [1,2)
                // leaves one row where there were two.
                for (int i = removedRange.getUpperBoundExclusive() - 1; i >= removedRange.getLowerBound(); i--) {
                    detailContainer.removeViewAt(i);
                }
                for (int i = insertedRange.getLowerBound(); i < insertedRange.getUpperBoundExclusive(); i++) {
                    GetReadyPresenter.ItemListManager.ItemEntry item = newItems.get(i);
                    QuestionnaireDetailContract itemView = view.createItemView(item.type);
                    SeparatedItemView separatedView = new SeparatedItemView(getContext(), itemView);
                    if (item.viewModel == null) {
                        separatedView.setVisibility(GONE);
                    } else {
                        itemView.setViewModel(item.viewModel);
                    }
                    detailContainer.addView(separatedView, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
        });
    }

    /**
     * Builds the row view for a type by calling its item view class's single-Context constructor.
     * Any failure, such as a missing constructor or an exception thrown inside it, becomes an
     * Error, which catch blocks for Exception do not catch.
     */
    private QuestionnaireDetailContract createItemView(@NonNull GetReadyItemType itemType) {
        Class<? extends QuestionnaireDetailContract> clazz = itemType.getItemViewClass();

        try {
            Constructor<?> ctor = clazz.getDeclaredConstructor(Context.class);
            return (QuestionnaireDetailContract) ctor.newInstance(getContext());
        } catch (Exception e) {
            throw new Error("GetReadySectionView - classes that implement IGetReadyItemView must extend from View and they must include the constructor that accepts a single Context parameter. This is needed for abstract instantiation via reflection.");
        }
    }

    /**
     * A vertical pair of the item view above a thin separator. This wrapper, not the item view,
     * fills a slot in the container and is what gets hidden for entries without a view model.
     */
    private static class SeparatedItemView extends LinearLayout {
        private View separator;

        public SeparatedItemView(@NonNull Context context, @NonNull QuestionnaireDetailContract questionnaireDetailContract) {
            super(context);
            setOrientation(VERTICAL);

            View itemView;
            // A contract that is not a View still gets a row, but as an empty placeholder, and
            // setViewModel is still called on the contract.
            if (questionnaireDetailContract instanceof View) {
                itemView = (View) questionnaireDetailContract;
            } else {
                // Fallback for item views that are not Views
                itemView = new View(context);
            }

            // Inflated without a parent; its height comes from the params passed to addView below.
            separator = inflate(context, R.layout.wp_thin_separator, null);

            addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The separator height is the separator dimension rounded to whole pixels.
            addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.wp_separator_height))));
        }
    }
}
