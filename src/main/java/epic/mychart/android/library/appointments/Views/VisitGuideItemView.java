/*
 * A list cell that shows one visit-guide title with a tinted right caret and forwards taps to the
 * bound VisitGuideListItem. The click listener is set once in initView and reads the viewModel
 * field when the tap happens. Rebinding therefore changes what a tap opens without adding a new
 * listener, and taps before the first bind are ignored.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.appointments.viewmodels.VisitGuideListItem;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * @suppress
 */
public class VisitGuideItemView extends FrameLayout implements CopayDetailContract {
    private TextView mainLabel;

    @Nullable
    private VisitGuideListItem viewModel;

    @Keep
    public VisitGuideItemView(Context context) {
        super(context);
        initView();
    }

    public VisitGuideItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VisitGuideItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated without a parent and added without params, so FrameLayout's default layout
        // params apply instead of the XML root's.
        LinearLayout linearLayoutContent = (LinearLayout) inflate(getContext(), R.layout.wp_apt_pvg_list_cell, null);
        addView(linearLayoutContent);

        mainLabel = linearLayoutContent.findViewById(R.id.wp_visit_guide_view_main_label);
        ImageView caretRightImage = linearLayoutContent.findViewById(R.id.wp_pvg_cell_icon);
        // The caret drawable is tinted once, at construction, and is not tinted again on
        // rebinding.
        ViewUtil.tintDrawable(caretRightImage.getDrawable());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(viewModel == null) {
                    return;
                }
                viewModel.onItemClicked();
            }
        });
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel2) {
        if(!(viewModel2 instanceof VisitGuideListItem)) { return; }
        VisitGuideListItem viewModel = (VisitGuideListItem)viewModel2;
        this.viewModel = viewModel;

        // The title is set directly, so the label stays visible even when the title is empty.
        mainLabel.setText(viewModel.getTitle(getContext()));
    }
}
