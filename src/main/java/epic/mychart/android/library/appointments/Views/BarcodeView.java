/*
 * A frame layout that shows an appointment barcode between a header label and a key label, filled
 * from an AppointmentBarcodePresenter. setViewModel first drops any bindings left from an earlier
 * view model. It then binds the presenter's title, barcode bitmap and subtitle observables to this
 * view with bindAndFire. A square bitmap is scaled at once to a fixed side length. Any other
 * bitmap is scaled inside a global layout listener once the image view's width is known. That
 * listener is kept in a field so the next barcode change can unregister it before it adds another.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentBarcodePresenter;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.utilities.TextViewUtils;

public class BarcodeView extends FrameLayout implements EcheckinDetailContract {
    private TextView headerLabel;
    private ImageView barcodeImageView;
    private TextView keyLabel;
    /**
     * Listener for the current non-square barcode, or null. It is held so the next barcode change
     * can remove it first; otherwise the old listener would keep scaling the previous bitmap on
     * each later layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener barcodeLayoutListener;

    @Keep
    public BarcodeView(Context context) {
        super(context);
        initViews();
    }

    public BarcodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BarcodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's children to this frame, so the
        // lookups below search those children.
        View root = inflate(getContext(), R.layout.wp_barcode_view, this);
        headerLabel = root.findViewById(R.id.wp_barcode_header_label);
        barcodeImageView = root.findViewById(R.id.wp_barcode_image_view);
        keyLabel = root.findViewById(R.id.wp_barcode_key_label);
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        // Any other view model type is ignored, which leaves the existing bindings and the text
        // and image already shown in place.
        if (viewModel instanceof AppointmentBarcodePresenter) {
            AppointmentBarcodePresenter barcodeVm = (AppointmentBarcodePresenter) viewModel;

            //Remove all bindings from a previously bound view model
            PEBindingManager.removeBindingsFromObserver(this);

            //Title bindings
            barcodeVm.title.bindAndFire(this, new IPEChangeEventListener<BarcodeView, TextProvider>() {
                @Override
                public void onChange(@NonNull BarcodeView caller, @Nullable TextProvider prevValue, @Nullable TextProvider value) {
                    bindHeaderLabel(caller, prevValue, value);
                }

                public void bindHeaderLabel(@NonNull BarcodeView caller, @Nullable TextProvider prevValue, @Nullable TextProvider value) {
                    // A null TextProvider sets null text on the header label.
                    TextViewUtils.setText(caller.headerLabel, value == null ? null : value.getString(caller.getContext()));
                }
            });

            //Barcode bindings
            barcodeVm.barcode.bindAndFire(this, new IPEChangeEventListener<BarcodeView, Bitmap>() {
                @Override
                public void onChange(@NonNull BarcodeView caller, @Nullable Bitmap prevValue, @Nullable final Bitmap barcodeBitmap) {
                    bindBarcodeImage(caller, prevValue, barcodeBitmap);
                }

                public void bindBarcodeImage(@NonNull final BarcodeView caller, @Nullable Bitmap prevValue, @Nullable final Bitmap barcodeBitmap) {
                    // Unregister the listener from an earlier bitmap before this one is shown, so
                    // only one listener ever scales into the image view.
                    if (caller.barcodeLayoutListener != null) {
                        caller.barcodeImageView.getViewTreeObserver().removeOnGlobalLayoutListener(caller.barcodeLayoutListener);
                        caller.barcodeLayoutListener = null;
                    }
                    if (barcodeBitmap == null) {
                        caller.barcodeImageView.setVisibility(GONE);
                    }
                    else {
                        caller.barcodeImageView.setVisibility(VISIBLE);
                        // A bitmap with equal height and width is treated as a 2D barcode; every
                        // other shape takes the 1D path below.
                        if (barcodeBitmap.getHeight() == barcodeBitmap.getWidth()) {
                            //Scale the 2D barcode based on a square side dimension
                            int desiredSideLength = (int)(getResources().getDimension(R.dimen.wp_appointment_2dbarcodeside) + 0.5f);
                            // Adding 0.5f before the int cast rounds the positive pixel size to
                            // the nearest whole pixel, so 180.6 px becomes 181. Passing false
                            // turns off filtering, so module edges are not blurred when scaled.
                            Bitmap scaledBarcodeBitmap = Bitmap.createScaledBitmap(barcodeBitmap, desiredSideLength, desiredSideLength, false);
                            caller.barcodeImageView.setImageBitmap(scaledBarcodeBitmap);
                        }
                        else {
                            // Force the image view to the parent's width so that its measured
                            // width can serve as the target bar width.
                            caller.barcodeImageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                            //Scale in the global layout listener, once the image view's width is known
                            caller.barcodeLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    //Scale the 1D barcode based on a fixed dimension
                                    int desiredBarcodeWidth = caller.barcodeImageView.getWidth();
                                    // Before the first layout the width is still 0, so scaling
                                    // waits for a later pass. The listener stays registered after
                                    // it scales, so it scales again on each global layout until
                                    // the next barcode change removes it.
                                    if (desiredBarcodeWidth <= 0) {
                                        return;
                                    }
                                    // The height comes from a fixed dimension while the width
                                    // follows the view. A 1080 px wide view with a 120 px height
                                    // dimension gives a 1080×120 bitmap.
                                    int desiredBarcodeHeight = (int)(getResources().getDimension(R.dimen.wp_appointment_1dbarcodeheight) + 0.5f);
                                    Bitmap scaledBarcodeBitmap = Bitmap.createScaledBitmap(barcodeBitmap, desiredBarcodeWidth, desiredBarcodeHeight, false);
                                    caller.barcodeImageView.setImageBitmap(scaledBarcodeBitmap);

                                }
                            };
                            // Registered on the image view's tree observer; the field assigned
                            // above is what the next change uses to remove it.
                            caller.barcodeImageView.getViewTreeObserver().addOnGlobalLayoutListener(caller.barcodeLayoutListener);
                        }
                    }
                }
            });

            //Key label bindings
            barcodeVm.subtitle.bindAndFire(this, new IPEChangeEventListener<BarcodeView, TextProvider>() {
                @Override
                public void onChange(@NonNull BarcodeView caller, @Nullable TextProvider prevValue, @Nullable TextProvider value) {
                    bindHeaderLabel(caller, prevValue, value);
                }

                // Writes the subtitle into keyLabel, not into the header label.
                public void bindHeaderLabel(@NonNull BarcodeView caller, @Nullable TextProvider prevValue, @Nullable TextProvider value) {
                    TextViewUtils.setText(caller.keyLabel, value == null ? null : value.getString(caller.getContext()));
                }
            });
        }
    }
}
