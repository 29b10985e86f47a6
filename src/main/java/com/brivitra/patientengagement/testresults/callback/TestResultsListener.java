package com.brivitra.patientengagement.testresults.callback;

import com.brivitra.patientengagement.testresults.model.TestResult;

/**
 * Callbacks from the test results list; the adapter holds this listener only weakly.
 */
public interface TestResultsListener {
    /**
     * Called by the adapter each time the last row of the list is bound.
     */
    void onLoadMore();

    void onResultSelected(TestResult selectedTestResult);

    void onError(String error);
}
