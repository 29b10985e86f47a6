package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.IconData;

/**
 * The abstract view model for action buttons.
 */
public abstract class ActionButtonViewModel {

    /**
     * Only buttonState is observed; isComplete and isLoading below remember which state to fall
     * back to.
     */
    public enum ButtonState {
        DISPLAYING_BUTTON,
        LOADING,
        ACTION_COMPLETE
    }

    @NonNull
    private final PEChangeObservable<TextProvider> actionTitle = new PEChangeObservable<>(null);
    @NonNull
    private final PEChangeObservable<TextProvider> actionSubtitle = new PEChangeObservable<>(null);
    @NonNull
    private final PEChangeObservable<IconData> actionInfo = new PEChangeObservable<>(null);
    @NonNull
    private final PEChangeObservable<ButtonState> buttonState = new PEChangeObservable<>(ButtonState.DISPLAYING_BUTTON);

    /**
     * These flags are kept apart from the observable so leaving one state can restore the other.
     * For example, stopLoading after completeAction returns to ACTION_COMPLETE, and resetAction
     * while loading returns to LOADING.
     */
    private boolean isComplete = false;
    private boolean isLoading = false;

    /**
     * Transitions the button into the loading state.
     */
    public void startLoading() {
        setButtonState(ButtonState.LOADING);
        isLoading = true;
    }

    /**
     * Transitions the button out of the loading state.
     */
    public void stopLoading() {
        setButtonState(isComplete ? ButtonState.ACTION_COMPLETE : ButtonState.DISPLAYING_BUTTON);
        isLoading = false;
    }

    /**
     * Transitions the button into the state indicating the action has been completed.
     */
    public void completeAction() {
        setButtonState(ButtonState.ACTION_COMPLETE);
        isComplete = true;
    }

    /**
     * Transitions the button out of the action complete state, and back into either the loading
     * state or the normal button display state, depending on whether or not the button is currently
     * loading.
     */
    public void resetAction() {
        setButtonState(isLoading ? ButtonState.LOADING : ButtonState.DISPLAYING_BUTTON);
        isComplete = false;
    }

    /**
     * Clears the title and subtitle of the button view model, and sets the state to loading
     */
    public void clear() {
        // Sets LOADING but leaves isLoading and the action info unchanged. A resetAction right
        // after clear therefore goes to DISPLAYING_BUTTON unless startLoading was called.
        setActionTitle((TextProvider) null);
        setActionSubtitle(null);
        setButtonState(ButtonState.LOADING);
        isComplete = false;
    }

    @NonNull
    public PEChangeObservable<TextProvider> getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(@Nullable TextProvider actionTitle) {
        this.actionTitle.setValue(actionTitle);
    }

    @NonNull
    public PEChangeObservable<TextProvider> getActionSubtitle() {
        return actionSubtitle;
    }

    public void setActionSubtitle(@Nullable TextProvider actionSubtitle) {
        this.actionSubtitle.setValue(actionSubtitle);
    }

    @NonNull
    public PEChangeObservable<IconData> getActionInfo() {
        return actionInfo;
    }

    public void setActionInfo(@Nullable IconData actionInfo) {
        this.actionInfo.setValue(actionInfo);
    }

    @NonNull
    public PEChangeObservable<ButtonState> getButtonState() {
        return buttonState;
    }

    public void setButtonState(@NonNull ButtonState buttonState) {
        this.buttonState.setValue(buttonState);
    }
}
