/*
 * Shows one get-ready item row: a header, a detail line, and an accessory area that holds at most
 * one of an action button, a loading spinner or a completion image. setViewModel binds four
 * observable properties of an ActionButtonViewModel (title, subtitle, button state and action
 * icon), so later changes in the model update the row. Button state picks the visible accessory
 * through showLoading, showComplete and showButton. The icon property updates the button and, only
 * in the displaying-button state, its visibility. currentActionView records which accessory is
 * showing, and a button click calls onActionClicked, which subclasses can override.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.display.IconData;

public class FutureDetailItemView extends FrameLayout implements QuestionnaireDetailContract {
    private TextView headerLabel;
    private TextView detailLabel;

    private RelativeLayout accessoryContainer;
    private ImageView completeImageView;
    private VerticalIconTextButton actionButton;
    private ProgressBar loadingIndicator;

    /**
     * Accessory currently shown (button, spinner or complete image), or null when none is. The
     * icon listener compares it by identity.
     */
    @Nullable private View currentActionView;
    /**
     * Model bound last. The icon listener and showButton read its current state and icon values.
     */
    @Nullable private ActionButtonViewModel viewModel;

    @Keep
    public FutureDetailItemView(Context context) {
        super(context);
        initViews();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_future_appointment_detail_item_view, this);
        headerLabel = findViewById(R.id.wp_header_label);
        detailLabel = findViewById(R.id.wp_detail_label);
        completeImageView = findViewById(R.id.wp_action_complete_image_view);
        actionButton = findViewById(R.id.wp_icon_text_button);
        loadingIndicator = findViewById(R.id.wp_loading_indicator);
        accessoryContainer = findViewById(R.id.wp_accessory_view_container);
    }

    @Override
    public void setViewModel(@NonNull GetReadyItemViewModel viewModel) {
        // Only ActionButtonViewModel items are bound; other GetReadyItemViewModel types leave the
        // row unchanged.
        if (viewModel instanceof ActionButtonViewModel) {
            setViewModel((ActionButtonViewModel) viewModel);
        }
    }

    public void setViewModel(ActionButtonViewModel viewModel) {
        // Assigned before binding because the listeners below read this field, including any call
        // made while binding.
        this.viewModel = viewModel;
        // Drops bindings registered with this view as observer, so after reuse the previous
        // model's properties no longer drive these labels.
        PEBindingManager.removeBindingsFromObserver(this);

        viewModel.getActionTitle().bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object oFutureDetailItemView, @Nullable Object oldTextProvider, @Nullable Object newTextProvider) {
                updateHeaderText((FutureDetailItemView) oFutureDetailItemView, (TextProvider) oldTextProvider, (TextProvider) newTextProvider);
            }

            public void updateHeaderText(@NonNull FutureDetailItemView futureDetailItemView, @Nullable TextProvider oldTextProvider,
                                                 @Nullable TextProvider newTextProvider) {
                // A null text provider clears the header; otherwise its CharSequence is resolved
                // against the row's context.
                futureDetailItemView.headerLabel.setText(newTextProvider == null ? null : newTextProvider.getCharSequence(futureDetailItemView.getContext()));
            }
        });

        viewModel.getActionSubtitle().bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object oFutureDetailItemView, @Nullable Object oldTextProvider, @Nullable Object newTextProvider) {
                updateDetailText((FutureDetailItemView) oFutureDetailItemView, (TextProvider) oldTextProvider, (TextProvider) newTextProvider);
            }

            public void updateDetailText(@NonNull FutureDetailItemView futureDetailItemView, @Nullable TextProvider oldTextProvider,
                                                 @Nullable TextProvider newTextProvider) {
                // The same null rule applies here: a null provider clears the detail text.
                futureDetailItemView.detailLabel.setText(newTextProvider == null ? null : newTextProvider.getCharSequence(getContext()));
            }
        });

        // showButton reads the icon's current value and the icon listener reads the current state,
        // so either order of updates ends with the same accessory showing.
        viewModel.getButtonState().bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object oFutureDetailItemView, @Nullable Object oldButtonState, @Nullable Object newButtonState) {
                updateButtonState((FutureDetailItemView) oFutureDetailItemView, (ActionButtonViewModel.ButtonState) oldButtonState, (ActionButtonViewModel.ButtonState) newButtonState);
            }

            public void updateButtonState(@NonNull FutureDetailItemView futureDetailItemView, @Nullable ActionButtonViewModel.ButtonState oldButtonState,
                                                 @Nullable ActionButtonViewModel.ButtonState newButtonState) {
                // A null state is treated the same as LOADING.
                if (newButtonState == null) {
                    futureDetailItemView.showLoading();
                } else {
                    switch (newButtonState) {
                        case DISPLAYING_BUTTON:
                            futureDetailItemView.showButton();
                            break;
                        case LOADING:
                            futureDetailItemView.showLoading();
                            break;
                        case ACTION_COMPLETE:
                            futureDetailItemView.showComplete();
                            break;
                        // Any other state leaves the accessory as it was.
                        default:
                            break;
                    }
                }
            }
        });

        viewModel.getActionInfo().bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object oFutureDetailItemView, @Nullable Object oldIconData, @Nullable Object newIconData) {
                updateActionButton((FutureDetailItemView) oFutureDetailItemView, (IconData) oldIconData, (IconData) newIconData);
            }

            public void updateActionButton(@NonNull FutureDetailItemView futureDetailItemView, @Nullable IconData oldIconData,
                                                   @Nullable IconData newIconData) {
                // The button's content always follows the new icon, even while the button is
                // hidden behind the spinner or the complete image.
                futureDetailItemView.actionButton.setViewModel(newIconData);
                // Visibility is only changed in the displaying-button state. In the loading or
                // complete state, a new icon takes effect when showButton next runs.
                if (futureDetailItemView.viewModel != null &&
                        futureDetailItemView.viewModel.getButtonState().getValue() == ActionButtonViewModel.ButtonState.DISPLAYING_BUTTON) {
                    // With no icon there is no button to show, so the whole accessory area
                    // collapses.
                    if (newIconData == null) {
                        futureDetailItemView.accessoryContainer.setVisibility(GONE);
                        futureDetailItemView.actionButton.setVisibility(GONE);
                        futureDetailItemView.currentActionView = null;
                    } else {
                        futureDetailItemView.accessoryContainer.setVisibility(VISIBLE);
                        // If the button is already the current accessory, its listener is in
                        // place. Only a switch from another accessory, or from none, wires it
                        // again.
                        if (futureDetailItemView.currentActionView != futureDetailItemView.actionButton) {
                            futureDetailItemView.actionButton.setVisibility(VISIBLE);
                            futureDetailItemView.actionButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    futureDetailItemView.onActionClicked();
                                }
                            });
                            futureDetailItemView.currentActionView = futureDetailItemView.actionButton;
                        }
                    }
                }
            }
        });
    }

    /**
     * Each show method sets all three accessories and currentActionView together, so only the
     * chosen one stays visible.
     */
    private void showLoading() {
        accessoryContainer.setVisibility(VISIBLE);
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(null);
        completeImageView.setVisibility(GONE);
        loadingIndicator.setVisibility(VISIBLE);
        currentActionView = loadingIndicator;
    }

    private void showComplete() {
        accessoryContainer.setVisibility(VISIBLE);
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(null);
        loadingIndicator.setVisibility(GONE);
        completeImageView.setVisibility(VISIBLE);
        currentActionView = completeImageView;
    }

    private void showButton() {
        // The button shows only if a model is bound and it currently has an icon. For example,
        // state DISPLAYING_BUTTON with a null icon hides the whole accessory area.
        boolean isDisplayingButton = viewModel != null && viewModel.getActionInfo().getValue() != null;
        accessoryContainer.setVisibility(isDisplayingButton ? VISIBLE : GONE);
        completeImageView.setVisibility(GONE);
        loadingIndicator.setVisibility(GONE);
        if (isDisplayingButton) {
            actionButton.setVisibility(VISIBLE);
            // The listener is attached only when the button is made visible, so onActionClicked
            // runs only while the button is showing.
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onActionClicked();
                }
            });
            currentActionView = actionButton;
        } else {
            actionButton.setVisibility(GONE);
            actionButton.setOnClickListener(null);
            currentActionView = null;
        }
    }

    /**
     * Callback for when the action button is clicked. Does nothing by default.
     */
    protected void onActionClicked() {

    }
}
