/*
 * Keys under which ComponentAPIProvider stores component APIs; each key can hold at most one
 * registered implementation.
 */
package com.brivitra.patientengagement.core.component;

public enum ComponentAPIKey {
    MyChartRef,
    ShareEverywhere,
    ToDo,
    Questionnaire,
    EducationWebView,
    Appointment,
    TrackMyHealth,
    Message,
    MyChartNow,
    CareTeam,
    HappeningSoon,
    Authentication,
    Medications,
    MedicationsBridging,
    ProblemList,
    Education,
    HealthSummaryBridging,
    TestResults,
    TestResultDetail,
    HappyTogether
}
