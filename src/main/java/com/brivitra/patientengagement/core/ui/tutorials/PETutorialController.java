package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Statically available class responsible for service requests from the Components for tutorial data, to display to the user.  The Controller queries the host for state on if
 * tutorials are auto-launched, if a tutorial has been completed, etc.
 */
public class PETutorialController {

    /**
     * There is a single process-wide instance. Every static entry point does nothing while it is
     * null.
     */
    private static PETutorialController _instance;

    //Interface used to handle tutorial state.
    private IPETutorialHost _tutorialHost;

    //The Id of the tutorial currently showing to the user
    private String _showingTutorialId;

    //A reference to the most recently registered UI model.
    private TutorialData _registeredTutorial;

    private PETutorialController(IPETutorialHost tutorialHost) {
        _tutorialHost = tutorialHost;
    }

    /**
     * @param tutorialHost The host to link to the new instance and store state within.
     * Creates the static instance of the tutorial controller with the given tutorial host set
     */
    public static void init(IPETutorialHost tutorialHost) {
        // Passing null clears the instance, which turns every tutorial call into a no-op.
        if (tutorialHost == null) {
            _instance = null;
            return;
        }
        _instance = new PETutorialController(tutorialHost);
    }

    @Nullable
    private static PETutorialController getInstance() {
        return _instance;
    }

    /**
     * Processes a model object for a tutorial from a JSON resource file.
     *
     * @param context           The Activity/Fragment context within which the model was requested.
     * @param jsonSourceResource The JSON resource to process
     * @param associatedPatientContext The PatientContext associated with this tutorial.
     * @param replacementMap    A mapping of generic replacement strings with the values to use instead.
     * @return The corresponding PETutorialUIModel object.
     */
    @Nullable
    public static PETutorialUIModel loadTutorialFromJsonRes(@Nullable Context context, @RawRes int jsonSourceResource, @Nullable PatientContext associatedPatientContext,
                                                            @Nullable HashMap<String, CharSequence> replacementMap) {
        if (null == context) {
            return null;
        }

        InputStream openRawResource = context.getResources().openRawResource(jsonSourceResource);

        return loadTutorialFromJsonStream(context, openRawResource, associatedPatientContext, replacementMap);
    }

    /**
     * Processes a model object for a tutorial from a JSON resource file.
     *
     * @param context           The Activity/Fragment context within which the model was requested.
     * @param jsonSourceResource The JSON resource to process
     * @param associatedPatientContext The PatientContext associated with this tutorial.
     * @return The corresponding PETutorialUIModel object.
     */
    @Nullable
    public static PETutorialUIModel loadTutorialFromJsonRes(@Nullable Context context, @RawRes int jsonSourceResource, @Nullable PatientContext associatedPatientContext) {
        return loadTutorialFromJsonRes(context, jsonSourceResource, associatedPatientContext, null);
    }

    private static PETutorialUIModel loadTutorialFromJsonStream(Context context, InputStream inputStream, @Nullable PatientContext associatedPatientContext, HashMap<String, CharSequence>  replacementMap) {

        // The JSON is decoded explicitly as UTF-8, regardless of the platform default charset.
        BufferedReader jsonReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        // A null parse result is returned as is, with no patient context or replacements applied.
        PETutorialUIModel rootJson = GsonUtil.getGson().fromJson(jsonReader, PETutorialUIModel.class);
        if (rootJson != null) {
            rootJson.setPatientContext(associatedPatientContext);
            if(replacementMap != null) {
                // All steps share the same map instance that the caller passed in.
                for (PETutorialStepUIModel model: rootJson.getTutorialSteps()) {
                    model.setReplacementMap(replacementMap);
                }
            }
        }
        return rootJson;
    }

    /**
     * Shows a tutorial currently loaded, regardless of whether the tutorial is turned on within the app.
     */
    public static void showCurrentTutorial() {
        PETutorialController instance = getInstance();
        if (null == instance) {
            return;
        }

        // This is the forced path, so it shows even when automatic tutorials are off or the
        // tutorial is already completed.
        startTutorial();
    }

    /**
     * Registers a tutorial within the context of the framework.  If there is a currently registered tutorial, the old tutorial will be exited, on the basis that the user is in a fragment
     * that already supports a tutorial and completed that tutorial, or they lost the tutorial for some reason that's not worth preserving.
     *
     * @param tutorialToRegister The tutorial to register with the controller, and display to the user.
     * @param tutorialSource     A reference to the component creating/registering the tutorial, so the controller can re-generate the tutorial within the activity
     */
    public static void registerTutorial(PETutorialUIModel tutorialToRegister, Fragment tutorialSource) {
        PETutorialController instance = getInstance();
        if (null == instance) {
            return;
        }

        //We are completing the current tutorial with the notion that we can still get to the current fragment.
        if (instance.isTutorialLaunched()) {
            // A tutorial that is being replaced is closed without being marked completed.
            exitTutorial(instance._registeredTutorial == null ? null : instance._registeredTutorial.getModel(), false);
        }
        instance._registeredTutorial = new TutorialData(tutorialToRegister, tutorialSource);
        // This is not forced, so the tutorial appears here only if it is not completed and
        // automatic tutorials are on.
        instance.startTutorial(instance._registeredTutorial, false);
        refreshTutorialAvailability();
    }

    /**
     * Unregisters a tutorial from the framework.
     *
     * @param tutorialToUnregister The tutorial to remove from the registered list.
     */
    public static void unregisterTutorial(PETutorialUIModel tutorialToUnregister) {
        PETutorialController instance = getInstance();
        if (null == instance) {
            return;
        }

        // if the tutorial to unregister is not the one registered, and a tutorial is registered, don't clear
        // else the tutorial is equal, clear
        if (null != tutorialToUnregister && null != instance._registeredTutorial) {
            if (tutorialToUnregister.getId().equals(instance._registeredTutorial.getModel().getId())) {
                exitTutorial(instance._registeredTutorial._model, false);
                instance._registeredTutorial = null;
            }
            refreshTutorialAvailability();
        }

    }

    /**
     * Checks if a given step is valid.  A valid step must have non-blank text, and either a visible view that can be highlighted or no need to highlight a view.
     *
     * @param step The step to check for validity
     * @param tutorialActivity The activity the tutorial is within.
     *
     * @return True if the step is valid, False otherwise.
     */
    static boolean isValidStep(PETutorialStepUIModel step, AppCompatActivity tutorialActivity, PatientContext patientContext) {
        if (null == step) {
            return false;
        }

        //get view, if we can
        View viewToHighlight = tutorialActivity.findViewById(step.getViewId(tutorialActivity));
        Rect rect = new Rect();
        // A missing or non-visible view leaves the rect at 0x0, so the step counts as having no
        // view.
        if (viewToHighlight != null && viewToHighlight.getVisibility() == View.VISIBLE) {
            //yeah, we found a visible view. hurray
            viewToHighlight.getDrawingRect(rect);
        }
        boolean hasValidView = rect.width() > 0 && rect.height() > 0;

        // valid if there's a visible view to highlight, or if the step shouldn't highlight a view
        hasValidView = hasValidView || !step.shouldHighlightView(tutorialActivity);

        //text must exist
        boolean hasValidText = !StringUtils.isNullOrWhiteSpace(step.getTutorialText(tutorialActivity, patientContext));

        return hasValidText && hasValidView;
    }

    /**
     * Indicate the tutorial is available or should be changed to NOT available.
     */
    public static void refreshTutorialAvailability() {
        PETutorialController instance = getInstance();
        if (null == instance) {
            return;
        }

        // Availability depends only on whether something is registered, not on whether it has a
        // valid step.
        boolean tutorialAvailable = (instance._registeredTutorial != null);
        instance._tutorialHost.tutorialIsAvailable(tutorialAvailable);
    }

    /**
     * Stores the ID of the currently showing tutorial, so a tutorial (that is the same as the one provided) can not be showed. This is called at the beginning of a tutorial.
     *
     * @param tutorialId The id of the tutorial that is currently showing, to ensure we don't show a tutorial twice.
     */
    static void startShowingTutorialId(String tutorialId) {
        PETutorialController instance = getInstance();
        // A null id is ignored, so the showing id can never be set to null through this path.
        if (null == instance || tutorialId == null) {
            return;
        }
        instance._showingTutorialId = tutorialId;
    }

    /**
     * Used when a tutorial is stopping. Removes the tutorialId only if it is the one that was stored as the tutorial that is showing. Allows only one type of tutorial to show at a time.
     *
     * @param tutorialId Id for the current tutorial. The currentTutorialId is only nulled out if it is the one provided.
     */
    static void stopShowingTutorialId(String tutorialId) {
        PETutorialController instance = getInstance();
        if (null == instance || tutorialId == null) {
            return;
        }
        // The id is cleared only when it matches. A late stop from an older tutorial cannot clear
        // the id of the one now showing.
        if (instance._showingTutorialId != null && instance._showingTutorialId.equals(tutorialId)) {
            instance._showingTutorialId = null;
        }
    }

    /**
     * Closes a Tutorial, optionally marking it as "completed".
     *
     * @param tutorial    The tutorial to exit.
     * @param isCompleted If true and a tutorial is launched, marks the tutorial as "completed".  If false, the tutorial is not marked.
     */
    static void exitTutorial(PETutorialUIModel tutorial, boolean isCompleted) {
        PETutorialController instance = getInstance();
        if (null == instance || null == tutorial) {
            return;
        }

        // Completion is recorded only while some tutorial is launched. This method never clears
        // _showingTutorialId.
        if (instance.isTutorialLaunched()) {
            if (isCompleted) {
                instance._tutorialHost.didCompleteTutorial(tutorial.getId());
            }
        }
    }

    /**
     * Starts the registered tutorial, forcing it to show.  This has the benefit to display a tutorial even if "automatic tutorials" aren't on.
     */
    private static void startTutorial() {
        PETutorialController instance = getInstance();

        if (null == instance || null == instance._registeredTutorial) {
            return;
        }

        //If we can't get the UIModel pieces, we must stop tracking this registered tutorial so we can show the next one.
        if (null == instance._registeredTutorial.getSource()) {
            unregisterTutorial(instance._registeredTutorial.getModel());
            return;
        }

        instance.startTutorial(instance._registeredTutorial, true);
    }

    /**
     * @return The global replacement map, as supplied by the host.  This is used to replace text in tutorial steps.
     */
    @Nullable
    static HashMap<String, CharSequence> getGlobalReplacementMap() {
        PETutorialController instance = getInstance();
        if (instance != null && instance._tutorialHost != null) {
            return instance._tutorialHost.getGlobalReplacementMap();
        }
        return null;
    }

    /**
     * Checks to see if a tutorial is currently launched.
     *
     * @return If true, a tutorial view/fragment has been created, displaying a tutorial to the user.
     */
    private boolean isTutorialLaunched() {
        // A tutorial counts as launched whenever a non-blank showing id is stored.
        return !StringUtils.isNullOrWhiteSpace(_showingTutorialId);
    }


    /**
     * @return True if the app is set to show tutorials automatically, false if not.
     */
    private boolean showTutorialsAutomatically() {
        return _tutorialHost.getShowTutorialsAutomatically();
    }

    private boolean hasTutorialToDisplay(PETutorialUIModel tutorial, View fragmentView) {
        if (null == tutorial) {
            return false;
        }
        List<PETutorialStepUIModel> steps = tutorial.getTutorialSteps();

        // Step views are looked up through the activity, so the fragment view must be a ViewGroup
        // whose context is an AppCompatActivity.
        if (!(fragmentView instanceof ViewGroup) || !(fragmentView.getContext() instanceof AppCompatActivity)) {
            return false;
        }
        int size = steps.size();
        // A single valid step is enough to show the tutorial.
        for (int i = 0; i < size; i++) {
            if (PETutorialController.isValidStep(steps.get(i), (AppCompatActivity) fragmentView.getContext(), tutorial.getPatientContext())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the tutorial provided, if certain conditions are met:
     * <ol>
     * <li>The tutorial has a model and is not already showing</li>
     * <li>The tutorial is forced into display, or it hasn't been completed and tutorials show automatically.</li>
     * </ol>
     *
     * @param tutorialData The tutorial to attempt to load
     * @param forceLoad    If true, will force the seguing into the tutorial dialog even if the tutorials are turned off in preferences.
     */
    private void startTutorial(TutorialData tutorialData, boolean forceLoad) {

        if (null == tutorialData) {
            return;
        }

        PETutorialUIModel tutorial = tutorialData.getModel();
        // This refuses a tutorial whose id is already showing, so the same tutorial is never
        // stacked twice.
        if (null == tutorial || StringUtils.isEqual(_showingTutorialId, tutorial.getId())) {
            return;
        }

        if (forceLoad || doesTutorialOpenByDefault(tutorial)) {
            // The start is posted to the main thread, so it runs after the current work finishes.
            // Everything is checked again in continueStartingTutorial because state can change
            // before then.
            android.os.Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    continueStartingTutorial(tutorialData, forceLoad);
                }
            });
        }
    }

    /**
     * Continues to start the tutorial from the model and source elements.
     *
     * @param tutorialData The UI model for the tutorial
     * @param forceLoad    A boolean to force loading of the tutorial
     */
    private void continueStartingTutorial(TutorialData tutorialData, boolean forceLoad) {
        PETutorialUIModel model = tutorialData.getModel();
        Fragment source = tutorialData.getSource();
        // The weak source can be collected between posting and running, so it is read again here.
        if (null == model || null == source) {
            return;
        }
        FragmentManager fm = source.getFragmentManager();
        if (fm == null) {
            return;
        }

        // if the tutorial is no longer available (e.g. its views were destroyed), do not show it
        if (hasTutorialToDisplay(model, source.getView())) {
            // The showing id is set before the commit, so a second start arriving meanwhile is
            // rejected by the id check.
            _showingTutorialId = model.getId();
            PETutorialFragment tutorialFragment = PETutorialFragment.newInstance(model, forceLoad);
            FragmentTransaction ft = fm.beginTransaction();
            // The fragment is added with no container and tagged with the tutorial id.
            ft.add(tutorialFragment, model.getId());
            ft.commit();
        }
    }

    /**
     * Checks if the tutorial passed follows the profile rules for visibility
     *
     * @param tutorial The tutorial to check
     * @return true if the tutorial should be opened by default
     */
    private boolean doesTutorialOpenByDefault(PETutorialUIModel tutorial) {
        // The host's completed flag is checked first, and the auto-show preference is read only
        // for tutorials that are not completed.
        return !_tutorialHost.isTutorialCompleted(tutorial.getId()) && showTutorialsAutomatically();
    }

    /**
     * The model is held strongly and the source fragment weakly, so registering a tutorial does
     * not keep its fragment alive.
     */
    private static class TutorialData {
        private final PETutorialUIModel _model;
        private final WeakReference<Fragment> _source;

        TutorialData(PETutorialUIModel model, Fragment source) {
            this._model = model;
            this._source = new WeakReference<>(source);
        }

        public PETutorialUIModel getModel() {
            return _model;
        }

        public Fragment getSource() {
            return _source.get();
        }
    }
}
