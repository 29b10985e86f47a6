/*
 * A row for one surgical procedure that shows its name, its detail text and an optional surgeon
 * photo. It does not bind to observables. setViewModel reads the values once, so the row changes
 * only when setViewModel is called again.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.SurgicalProcedureViewModel;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.utilities.TextViewUtils;

public class CaseProcedureView extends LinearLayout {

    private TextView procedureNameLabel;
    private TextView procedureDetailLabel;
    private ProviderImageView surgeonPhotoView;

    @Keep
    public CaseProcedureView(Context context) {
        super(context);
        initViews();
    }

    public CaseProcedureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CaseProcedureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_surgical_case_details, this);

        procedureNameLabel = (TextView)findViewById(R.id.wp_future_appointment_procedure_name);

        procedureDetailLabel = (TextView)findViewById(R.id.wp_future_appointment_procedure_detail);

        surgeonPhotoView = (ProviderImageView)findViewById(R.id.wp_future_appointment_primary_surgeon_photo);
    }

    /**
     * Reads title, subtitle, image and name once with this view's context; later changes in the
     * view model are not reflected.
     */
    public void setViewModel(@NonNull SurgicalProcedureViewModel vm) {
        //bind title
        Context context = getContext();
        TextViewUtils.setText(procedureNameLabel, vm.getTitle(context));
        TextViewUtils.setText(procedureDetailLabel, vm.getSubtitle(context));

        //bind image
        ImageReference image = vm.getSurgeonImage();
        String imageDesc = vm.getSurgeonName(context);
        // Without an image the photo view is removed from layout rather than left as an empty
        // slot.
        if (image == null) {
            surgeonPhotoView.setVisibility(GONE);
        } else {
            surgeonPhotoView.setVisibility(VISIBLE);
            // A missing surgeon name is passed as an empty string, so setProviderImage never
            // receives null for its description.
            surgeonPhotoView.setProviderImage(image, imageDesc == null ? "" : imageDesc);
        }
    }
}
