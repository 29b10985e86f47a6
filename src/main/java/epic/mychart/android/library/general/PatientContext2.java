package epic.mychart.android.library.general;

public class PatientContext2 {
public enum InstructionType { AccountSettingsTitle, AppointmentConfirmDetails, AppointmentsTitle, AvsPdfWarningHeader, BillingTitle, CannotJoinVideoVisitMessage, CustSvcTitle, CustSvcType, DocumentCenterTitle, ECheckIn, ECheckInComplete, ECheckInForInpatient, EVisitTitle, EducationTitle, HealthAdvisoriesTitle, HealthSummaryTitle, InsuranceTitle, LettersTitle, MedAdviceTitle, MedAdviceType, MedicationsTitle, MessagesTitle, NotAllowedToJoinVideoVisitMessage, OnMyWayTitle, PatientEstimates, PremiumBilling, Questionnaires, QuickScheduleTitle, RescheduleInstructions, RxRefillDueAlertPatientMultiple, RxRefillDueAlertPatientSingle, RxRefillDueAlertProxyMultiple, RxRefillDueAlertProxySingle, ScheduleHeader, ScheduleReasonForVisitNote, SchedulingTitle, ShareEverywhereTitle, SymptomCheckerTitle, TestResultsTitle, ToDoTitle, TrackMyHealthTitle }
}
