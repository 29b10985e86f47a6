package com.brivitra.patientengagement.core.ui.tutorials;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * The object responsible for storing state about what tutorials are registered, completed or showing in the app.
 */
public interface IPETutorialHost {

    /**
     * @return The global replacement map used to replace text in tutorial steps.
     */
    @Nullable
    HashMap<String, CharSequence> getGlobalReplacementMap();

    /**
     * @param tutorialId The id to use to check if the tutorial with that id is completed.
     * @return True if the tutorial with the given id is completed.
     */
    boolean isTutorialCompleted(@Nullable String tutorialId);

    /**
     * @return True if tutorials should show automatically, False otherwise
     */
    boolean getShowTutorialsAutomatically();

    /**
     * @param completedTutorialId The id of the completed tutorial, used to store the notion that a given tutorial has been completed.
     */
    void didCompleteTutorial(@Nullable String completedTutorialId);

    /**
     * Whether or not there is a tutorial currently available
     * @param isAvailable A boolean indicating if a tutorial is available
     */
    void tutorialIsAvailable(boolean isAvailable);
}
