/*
 * A full-screen, transparent dialog fragment that walks through the steps of a tutorial model that
 * are valid in the current activity. The model and whether the user asked for it arrive in the
 * arguments, and the step index survives recreation in the saved state. Each onStart rebuilds the
 * valid steps and shows the saved one; Next advances, and passing the last step or having no valid
 * step ends the tutorial. Every exit reports to PETutorialController once, and the controller is
 * told when showing starts and stops.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the valid steps of a tutorial one after another over the screen, each with the view it
 * explains cut out of a dimmed overlay. Reaching the end marks the tutorial completed; closing it
 * early does so only for a tutorial that opened by itself, not for one the user asked for.
 */
public class PETutorialFragment extends DialogFragment {

    private static final String KEY_MODEL = "PETutorialFragment$Model";
    private static final String KEY_FORCE_LOAD = "PETutorialFragment$ForceLoad";
    private static final String KEY_STEP = "PETutorialFragment$Step";

    private PETutorialUIModel _model;
    private boolean _forceLoad;
    /**
     * Holds only the steps that passed PETutorialController.isValidStep and is rebuilt on each
     * onStart; _stepIndex indexes this list, not the model's full list of steps.
     */
    private final List<PETutorialStepUIModel> _steps = new ArrayList<>();
    private int _stepIndex;
    /**
     * Set by the first call to exit, so the controller hears the outcome only once even if both
     * cancel and finish happen.
     */
    private boolean _exited;

    private HighlightView _highlightView;
    private TextView _textView;
    private Button _nextButton;

    /**
     * Creates the fragment for a tutorial.
     *
     * @param model     The tutorial to show.
     * @param forceLoad True if the user asked for the tutorial, false if it opened by itself.
     * @return The fragment.
     */
    @NonNull
    public static PETutorialFragment newInstance(@NonNull PETutorialUIModel model, boolean forceLoad) {
        PETutorialFragment fragment = new PETutorialFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_MODEL, model);
        args.putBoolean(KEY_FORCE_LOAD, forceLoad);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            _model = args.getParcelable(KEY_MODEL);
            _forceLoad = args.getBoolean(KEY_FORCE_LOAD);
        }
        if (savedInstanceState != null) {
            // After recreation the step that was shown is restored; onStart clamps it if fewer
            // steps are valid now.
            _stepIndex = savedInstanceState.getInt(KEY_STEP);
        }
        if (_model != null) {
            // Runs on every creation, including one after a configuration change, while onDestroy
            // skips the matching stop in that case.
            PETutorialController.startShowingTutorialId(_model.getId());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.core_tutorial_fragment, container, false);
        ViewGroup overlayParent = root.findViewById(R.id.core_tutorial_overlay);
        _highlightView = new HighlightView(inflater.getContext());
        overlayParent.addView(_highlightView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _textView = root.findViewById(R.id.core_tutorial_text);
        _nextButton = root.findViewById(R.id.core_tutorial_next);
        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the last step this index equals the step count, and showStep then finishes
                // the tutorial as completed.
                showStep(_stepIndex + 1);
            }
        });
        root.findViewById(R.id.core_tutorial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tutorial that opened by itself (_forceLoad false) is reported completed when
                // closed; one the user asked for is reported not completed.
                finish(!_forceLoad);
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Steps are checked again here rather than once in onCreate, because the activity they are
        // checked against can change after recreation.
        loadValidSteps();
        if (_steps.isEmpty()) {
            // With no valid step there is nothing to show, so the tutorial ends as not completed.
            finish(false);
        } else {
            // Clamps a restored index: a saved index of 4 with three valid steps shows index 2.
            showStep(Math.min(_stepIndex, _steps.size() - 1));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STEP, _stepIndex);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // On a back press or a touch outside, the dialog is already closing, so only the outcome
        // is reported, by the same rule as the close button.
        exit(!_forceLoad);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops only when the activity is gone or is not merely being recreated; a recreated
        // fragment's onCreate marks the tutorial as showing again.
        if (_model != null && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            PETutorialController.stopShowingTutorialId(_model.getId());
        }
    }

    private void loadValidSteps() {
        _steps.clear();
        // Without a model or an AppCompatActivity the list stays empty, which makes onStart end
        // the tutorial.
        if (_model == null || !(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        for (PETutorialStepUIModel step : _model.getTutorialSteps()) {
            if (PETutorialController.isValidStep(step, (AppCompatActivity) getActivity(), _model.getPatientContext())) {
                _steps.add(step);
            }
        }
    }

    private void showStep(int index) {
        // An index at or past the end means the last step was passed, so the tutorial is
        // completed.
        if (index >= _steps.size()) {
            finish(true);
            return;
        }
        _stepIndex = index;
        PETutorialStepUIModel step = _steps.get(index);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        _textView.setText(step.getTutorialText(activity, _model.getPatientContext()));
        _nextButton.setText(index == _steps.size() - 1 ? R.string.core_tutorial_done : R.string.core_tutorial_next);

        // Null when the step names no view id; findViewById can also return null when the activity
        // has no such view.
        final View target = step.shouldHighlightView(activity) ? activity.findViewById(step.getViewId(activity)) : null;
        // The overlay is placed only after its window is laid out, so both positions are read then.
        _highlightView.post(new Runnable() {
            @Override
            public void run() {
                Rect highlight = null;
                // A missing or non-visible target leaves no cutout, so the whole screen is dimmed
                // for this step.
                if (target != null && target.getVisibility() == View.VISIBLE) {
                    int[] targetLocation = new int[2];
                    target.getLocationOnScreen(targetLocation);
                    int[] overlayLocation = new int[2];
                    _highlightView.getLocationOnScreen(overlayLocation);
                    // Screen positions are made relative to the overlay: a target at (100, 300)
                    // and an overlay at (0, 75) give a cutout starting at (100, 225).
                    int left = targetLocation[0] - overlayLocation[0];
                    int top = targetLocation[1] - overlayLocation[1];
                    highlight = new Rect(left, top, left + target.getWidth(), top + target.getHeight());
                }
                _highlightView.setHighlight(highlight);
            }
        });
    }

    private void finish(boolean isCompleted) {
        exit(isCompleted);
        dismissAllowingStateLoss();
    }

    private void exit(boolean isCompleted) {
        // Runs at most once per fragment instance, and only with a model, whichever of finish or
        // onCancel comes first.
        if (!_exited && _model != null) {
            _exited = true;
            PETutorialController.exitTutorial(_model, isCompleted);
        }
    }

    /**
     * Dims the screen except for the highlighted rectangle.
     */
    private static class HighlightView extends View {

        private final Paint _dimPaint = new Paint();
        private final Paint _clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float _cornerRadius;
        @Nullable
        private Rect _highlight;

        HighlightView(Context context) {
            super(context);
            // A software layer gives the view a bitmap of its own, so the CLEAR paint erases only
            // the dim drawn here and lets the content behind show through the cutout.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            _dimPaint.setColor(context.getResources().getColor(R.color.core_tutorial_dim));
            _clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Eight density-independent pixels: on a display with density 2.0 the corners get a
            // radius of 16 pixels.
            _cornerRadius = context.getResources().getDisplayMetrics().density * 8;
        }

        void setHighlight(@Nullable Rect highlight) {
            _highlight = highlight;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Dims the whole view first, then clears the rounded highlight rectangle out of that
            // dim.
            canvas.drawRect(0, 0, getWidth(), getHeight(), _dimPaint);
            if (_highlight != null) {
                canvas.drawRoundRect(new RectF(_highlight), _cornerRadius, _cornerRadius, _clearPaint);
            }
        }
    }
}
