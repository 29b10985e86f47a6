/*
 * Shows one visit inside the appointment details and binds its title, time labels, directions
 * icon, calendar button and embedded ProviderDepartmentView to observable fields of an
 * AppointmentDetailViewModel. setViewModel wires the bindings, and the click handlers act only
 * once a view model has been stored there. The user can collapse or expand a details area with a
 * 250 ms height animation, tracked by detailsExpanded. While an accessibility service is on, the
 * details stay fully expanded and the toggle is hidden. The view listens for accessibility changes
 * only between attach and detach.
 */
package epic.mychart.android.library.appointments.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailsViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailViewModel;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.DrawableUtil;
import epic.mychart.android.library.utilities.TextViewUtil;
import epic.mychart.android.library.utilities.ThemeUtil;

/**
 * Acts as its own AccessibilityStateChangeListener, so the same onAccessibilityStateChanged method
 * serves both system callbacks and the catch-up call made on attach.
 */
public class ComponentVisitView extends LinearLayout implements AccessibilityManager.AccessibilityStateChangeListener {
    /**
     * Stays null until setViewModel runs. Every click handler checks it first, so taps before
     * binding do nothing.
     */
    @Nullable
    private AppointmentDetailViewModel viewModel;

    /**
     * Used only for its width and padding when measuring how tall the details area should grow.
     */
    private LinearLayout containerParent;
    private TextView visitTitleLabel;
    private TextView primaryTimeLabel;
    private TextView secondaryTimeLabel;
    private TextView durationLabel;
    /**
     * Despite its id, tapping this icon opens directions through the view model. It is visible
     * only when hasAddress is true.
     */
    private ImageView earlyArrivalReasonButtonImage;

    /**
     * Its layout height is what the collapse and expand animations change. The showMap binding
     * sets its visibility.
     */
    private LinearLayout detailsContainer;

    /**
     * Shown only when showMap is true and accessibility is off. Otherwise the user has no way to
     * collapse the details.
     */
    private LinearLayout toggleDetailsButtonContainer;
    private TextView toggleDetailsButton;
    private VerticalIconTextButton calendarButton;

    private ProviderDepartmentView providerDepartmentView;
    /**
     * Starts true. It flips only on the last animation frame or in the non-animated path, so a tap
     * during an animation still sees the old value and reverses from the current height.
     */
    private boolean detailsExpanded = true;

    @Keep
    public ComponentVisitView(@NonNull final Context context) {
        super(context);
        initializeViews();
    }

    public ComponentVisitView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public ComponentVisitView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews();
    }

    private void initializeViews() {
        // Attaches the layout's children to this view. Every findViewById below depends on this
        // happening first.
        inflate(getContext(), R.layout.wp_component_visit_view, this);

        containerParent = findViewById(R.id.wp_content_container_parent);
        visitTitleLabel = findViewById(R.id.wp_visit_title_label);
        primaryTimeLabel = findViewById(R.id.wp_primary_time_label);
        secondaryTimeLabel = findViewById(R.id.wp_secondary_time_label);
        durationLabel = findViewById(R.id.wp_duration_label);
        earlyArrivalReasonButtonImage = findViewById(R.id.wp_early_arrival_reason_button_image_view);

        detailsContainer = findViewById(R.id.wp_details_container);

        toggleDetailsButtonContainer = findViewById(R.id.wp_toggle_details_button_container);
        toggleDetailsButton = findViewById(R.id.wp_toggle_details_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        providerDepartmentView = findViewById(R.id.wp_provider_department_view);

        // Tint icons
        DrawableUtil.tint(earlyArrivalReasonButtonImage.getDrawable());

        // Color buttons
        toggleDetailsButton.setTextColor(ThemeUtil.getAccentColor());

        // Hide the department view header
        providerDepartmentView.hideHeader();
        // Remove margin from the department view
        providerDepartmentView.removeMargin();

        // Add onClick listeners for buttons
        earlyArrivalReasonButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (viewModel != null) {
                    viewModel.openDirections(getContext());
                }
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (viewModel != null) {
                    viewModel.addToCalendar();
                }
            }
        });

        toggleDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The toggle decides its direction from detailsExpanded alone and always animates.
                // The accessibility checks inside each method can still override that.
                if (detailsExpanded) {
                    collapseDetails(true);
                } else {
                    expandDetails(true);
                }
            }
        });

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here lets the layout switch if accessibility is turned on or off while this
        // view is attached.
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        if (accessibilityManager != null) {
            accessibilityManager.addAccessibilityStateChangeListener(this);
        }
        // A change made while detached was not heard, so the layout is matched to it now.
        onAccessibilityStateChanged(isAccessibilityEnabled());
    }

    @Override
    protected void onDetachedFromWindow() {
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        if (accessibilityManager != null) {
            accessibilityManager.removeAccessibilityStateChangeListener(this);
        }
        // The listener is removed before the superclass detach, so the system manager does not
        // keep calling a view that has left the window.
        super.onDetachedFromWindow();
    }

    public void setViewModel(@NonNull final AppointmentDetailViewModel viewModel) {
        this.viewModel = viewModel;
        // Drops the listeners this view registered on any earlier view model, so only the new
        // model's fields update the labels below.
        PEBindingManager.removeBindingsFromObserver(this);

        viewModel.title.bindAndFire(this, new IPEChangeEventListener<Object, TextProvider>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                updateVisitTitle((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updateVisitTitle(@NonNull final ComponentVisitView view, @Nullable final TextProvider oldValue, @Nullable final TextProvider newValue) {
                // A missing TextProvider is passed as null text rather than an empty string.
                TextViewUtil.setTextOrHide(visitTitleLabel, newValue != null ? newValue.getString(getContext()) : null);
            }
        });

        // The subtitle field fills primaryTimeLabel.
        viewModel.subtitle.bindAndFire(this, new IPEChangeEventListener<Object, TextProvider>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                updatePrimaryTime((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updatePrimaryTime(@NonNull final ComponentVisitView view, @Nullable final TextProvider oldValue, @Nullable final TextProvider newValue) {
                TextViewUtil.setTextOrHide(primaryTimeLabel, newValue != null ? newValue.getString(getContext()) : null);

            }
        });

        // visitPartTitle is never shown as text. It becomes primaryTimeLabel's content
        // description, which screen readers announce in place of the label's visible text.
        viewModel.visitPartTitle.bindAndFire(this, new IPEChangeEventListener<Object, TextProvider>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                updatePrimaryTimeDescription((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updatePrimaryTimeDescription(@NonNull final ComponentVisitView view, @Nullable final TextProvider oldValue, @Nullable final TextProvider newValue) {
                primaryTimeLabel.setContentDescription(newValue != null ? newValue.getString(getContext()) : null);
            }
        });

        // The location field fills secondaryTimeLabel.
        viewModel.location.bindAndFire(this, new IPEChangeEventListener<Object, TextProvider>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                updateSecondaryTime((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updateSecondaryTime(@NonNull final ComponentVisitView view, @Nullable final TextProvider oldValue, @Nullable final TextProvider newValue) {
                TextViewUtil.setTextOrHide(secondaryTimeLabel, newValue != null ? newValue.getString(getContext()) : null);
            }
        });

        // The instructions field fills durationLabel.
        viewModel.instructions.bindAndFire(this, new IPEChangeEventListener<Object, TextProvider>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                updateDuration((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updateDuration(@NonNull final ComponentVisitView view, @Nullable final TextProvider oldValue, @Nullable final TextProvider newValue) {
                TextViewUtil.setTextOrHide(durationLabel, newValue != null ? newValue.getString(getContext()) : null);
            }
        });

        viewModel.mapSection.bindAndFire(this, new IPEChangeEventListener<Object, AppointmentDetailsViewModel>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable AppointmentDetailsViewModel oldValue, @Nullable AppointmentDetailsViewModel newValue) {
                updateProviderDepartment((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updateProviderDepartment(@NonNull final ComponentVisitView view, @Nullable final AppointmentDetailsViewModel oldValue, @Nullable final AppointmentDetailsViewModel newValue) {
                // A null map section leaves the department view with whatever model it was given
                // before.
                if (newValue != null) {
                    providerDepartmentView.setViewModel(newValue);
                }
            }
        });

        viewModel.hasAddress.bindAndFire(this, new IPEChangeEventListener<Object, Boolean>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                updateEarlyArrivalVisibility((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updateEarlyArrivalVisibility(@NonNull final ComponentVisitView view, @Nullable final Boolean oldValue, @Nullable final Boolean newValue) {
                // A null flag counts as no address, which hides the directions icon.
                boolean hasAddress = newValue != null ? newValue : false;
                earlyArrivalReasonButtonImage.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
            }
        });

        viewModel.showMap.bindAndFire(this, new IPEChangeEventListener<Object, Boolean>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                updateDetailsVisibility((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updateDetailsVisibility(@NonNull final ComponentVisitView view, @Nullable final Boolean oldValue, @Nullable final Boolean newValue) {
                // A null or false showMap hides both the toggle and the details. Otherwise the
                // details follow detailsExpanded through visibility only, and the height set by
                // collapse or expand is left untouched.
                if (newValue == null || !newValue) {
                    toggleDetailsButtonContainer.setVisibility(View.GONE);
                    detailsContainer.setVisibility(GONE);
                } else {
                    toggleDetailsButtonContainer.setVisibility(isAccessibilityEnabled() ? View.GONE : View.VISIBLE);
                    detailsContainer.setVisibility(detailsExpanded ? VISIBLE : GONE);
                }
            }
        });

        viewModel.addToCalendarButton.bindAndFire(this, new IPEChangeEventListener<Object, IconData>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable IconData oldValue, @Nullable IconData newValue) {
                updateCalendarButton((ComponentVisitView) observerObject, oldValue, newValue);
            }

            public void updateCalendarButton(@NonNull final ComponentVisitView view, @Nullable final IconData oldValue, @Nullable final IconData newValue) {
                // A null IconData hides the calendar button. Otherwise the button is shown and
                // handed the icon data.
                if (newValue == null) {
                    calendarButton.setVisibility(View.GONE);
                } else {
                    calendarButton.setVisibility(View.VISIBLE);
                    calendarButton.setViewModel(newValue);
                }
            }
        });

        // Runs after the bindings so that applyStandardLayout reads the showMap value of this
        // model, not an earlier one.
        if (isAccessibilityEnabled()) {
            applyAccessibleLayout();
        } else {
            applyStandardLayout();
        }
    }

    public void collapseDetails(boolean animate) {
        // With accessibility on, collapsing is turned into an instant full expand, so the details
        // cannot be hidden.
        if (isAccessibilityEnabled()) {
            expandDetails(false);
            return;
        }

        if (animate) {
            // Starts from the height currently on screen. For example, 400 px animates through
            // values down to 0 over 250 ms.
            int oldHeight = detailsContainer.getHeight();
            int collapsedHeight = 0;
            ValueAnimator valueAnimator = ValueAnimator.ofInt(oldHeight, collapsedHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int)animation.getAnimatedValue();
                    detailsContainer.getLayoutParams().height = animatedValue;
                    detailsContainer.requestLayout();

                    // The state flag and the button text change only on the final frame, when the
                    // value reaches 0. Visibility stays as it was, and the zero height is what
                    // hides the content.
                    if (animatedValue == collapsedHeight) {
                        detailsExpanded = false;
                        toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_more_details));
                    }
                }
            });
            valueAnimator.setDuration(250); // 250 milliseconds
            valueAnimator.start();
        } else {
            // The instant path sets height 0 and updates the state immediately.
            detailsContainer.getLayoutParams().height = 0;
            detailsContainer.requestLayout();

            detailsExpanded = false;
            toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_more_details));
        }
    }

    public void expandDetails(boolean animate) {
        if (isAccessibilityEnabled()) {
            // Accessibility forces the instant path.
            animate = false;
        }

        if (animate) {
            // The animation always starts from 0, even if the container is currently partly or
            // fully open.
            final int oldHeight = 0;
            final int expandedHeight = getExpandedHeightDetailsContainer();
            ValueAnimator valueAnimator = ValueAnimator.ofInt(oldHeight, expandedHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int)animation.getAnimatedValue();
                    detailsContainer.getLayoutParams().height = animatedValue;
                    // Visibility is forced on every frame because the showMap binding may have
                    // left the container GONE while it was collapsed.
                    detailsContainer.setVisibility(VISIBLE);
                    detailsContainer.requestLayout();

                    if (animatedValue == expandedHeight) {
                        detailsExpanded = true;
                        toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_hide_details));

                        // Finally, set the layout to be WRAP_CONTENT so we don't mess with the
                        // layout when the screen gets rotated or the view size changes
                        detailsContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            });
            valueAnimator.setDuration(250); // 250 milliseconds
            valueAnimator.start();
        } else {
            // The instant path uses MATCH_PARENT rather than the WRAP_CONTENT set at the end of
            // the animation. It does not change visibility.
            detailsContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            detailsContainer.requestLayout();

            detailsExpanded = true;
            toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_hide_details));
        }
    }

    /**
     * Computes the content height the details would have at the parent's width. For example, a
     * parent 1080 px wide with 32 px padding on each side gives a MATCH_PARENT child an exact
     * width of 1016 px.
     */
    private int getExpandedHeightDetailsContainer() {
        // Measure the details container at the parent's width to find its full height
        final int MEASURE_SPEC_MODE_EXACTLY = View.MeasureSpec.makeMeasureSpec(containerParent.getWidth(), View.MeasureSpec.EXACTLY);
        // The container's width parameter is read on the next line, so layout params must exist
        // before this call.
        if (detailsContainer.getLayoutParams() == null) {
            detailsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        int width = ViewGroup.getChildMeasureSpec(MEASURE_SPEC_MODE_EXACTLY, containerParent.getPaddingLeft() + containerParent.getPaddingRight(), detailsContainer.getLayoutParams().width);
        // A spec of 0 is UNSPECIFIED mode with size 0, so the container measures its full content
        // height without a cap.
        int height = 0;
        detailsContainer.measure(width, height);
        return detailsContainer.getMeasuredHeight();
    }

    /**
     * Forces the details open without animation and removes the toggle, so screen readers always
     * reach the content.
     */
    private void applyAccessibleLayout() {
        expandDetails(false);
        toggleDetailsButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Only restores the toggle's visibility from showMap. The details keep whatever expanded or
     * collapsed state they are in.
     */
    private void applyStandardLayout() {
        if (viewModel != null && viewModel.showMap.getValue() != null && viewModel.showMap.getValue()) {
            toggleDetailsButtonContainer.setVisibility(View.VISIBLE);
        } else {
            toggleDetailsButtonContainer.setVisibility(View.GONE);
        }
    }

    private boolean isAccessibilityEnabled() {
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        // With no AccessibilityManager available, accessibility is treated as off and the standard
        // layout is used.
        if (accessibilityManager == null) {
            return false;
        } else {
            return accessibilityManager.isEnabled();
        }
    }

    @Nullable
    private AccessibilityManager getAccessibilityManager() {
        Object accessibilityManagerObject = getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The instanceof check rejects both null and any unexpected service object.
        if (accessibilityManagerObject instanceof AccessibilityManager) {
            return (AccessibilityManager) accessibilityManagerObject;
        }

        return null;
    }

    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        if (enabled) {
            applyAccessibleLayout();
        } else {
            applyStandardLayout();
        }
    }
}
