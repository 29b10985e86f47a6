/*
 * Picks which detail sections and which get-ready items an appointment screen shows, in sequence,
 * for each of five appointment kinds. displayConfigurationForAppointment maps an Appointment to
 * one constant by testing its flags in a fixed priority, and callers then ask that constant for
 * its two ordered lists. Each constant overrides both abstract methods, and every call builds a
 * new ArrayList, so a caller may reorder or trim the result without affecting later calls or other
 * callers.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper that determines what sections/content should be displayed for an appointment.
 */
public enum AppointmentDisplayConfiguration {
    /**
     * Fallback kind for an appointment that matches none of the tests in
     * displayConfigurationForAppointment. It has the longest section list, with nine entries,
     * including the video visit, wait-list offer and barcode sections.
     */
    REGULAR {
        @Override
        public @NonNull List<SectionType> getOrderedFutureAppointmentDetailSections() {
            // Double-brace initialization: an anonymous ArrayList subclass whose instance
            // initializer adds the entries, so a fresh list is built on each call.
            return new ArrayList<SectionType>() {
                {
                    add(SectionType.CANCELLED_INDICATOR);
                    add(SectionType.HEADER);
                    add(SectionType.VIDEO_VISIT);
                    add(SectionType.WAIT_LIST_OFFER);
                    add(SectionType.BARCODE);
                    add(SectionType.TIME_AND_WAIT_LIST);
                    add(SectionType.PROVIDER_DEPARTMENT);
                    add(SectionType.CASES);
                    add(SectionType.GET_READY);
                }
            };
        }

        // Eight items, with HELLO_PATIENT sitting between VISIT_GUIDE and PATIENT_INSTRUCTIONS.
        @Override
        public @NonNull List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {
                {
                    add(GetReadyItemType.ECHECKIN);
                    add(GetReadyItemType.CONFIRMATION);
                    add(GetReadyItemType.COPAY);
                    add(GetReadyItemType.QUESTIONNAIRES);
                    add(GetReadyItemType.CUSTOM_FEATURES);
                    add(GetReadyItemType.VISIT_GUIDE);
                    add(GetReadyItemType.HELLO_PATIENT);
                    add(GetReadyItemType.PATIENT_INSTRUCTIONS);
                }
            };
        }
    },
    /**
     * Chosen when isAdmissionOrLD is true and neither earlier test matched. Its list drops the
     * cancelled indicator, video visit, wait-list offer, barcode and time sections, and adds an
     * INPATIENT section right after the header.
     */
    INPATIENT {
        @Override
        public @NonNull List<SectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<SectionType>() {
                {
                    add(SectionType.HEADER);
                    add(SectionType.INPATIENT);
                    add(SectionType.PROVIDER_DEPARTMENT);
                    add(SectionType.CASES);
                    add(SectionType.GET_READY);
                }
            };
        }

        // The same items as REGULAR, in the same order, minus HELLO_PATIENT.
        @Override
        public @NonNull List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {
                {
                    add(GetReadyItemType.ECHECKIN);
                    add(GetReadyItemType.CONFIRMATION);
                    add(GetReadyItemType.COPAY);
                    add(GetReadyItemType.QUESTIONNAIRES);
                    add(GetReadyItemType.CUSTOM_FEATURES);
                    add(GetReadyItemType.VISIT_GUIDE);
                    add(GetReadyItemType.PATIENT_INSTRUCTIONS);
                }
            };
        }
    },
    /**
     * Chosen first whenever the appointment has component appointments. COMPONENT_APPOINTMENTS
     * takes the place of CASES, and there are no video-visit or wait-list-offer sections.
     */
    COMPOSITE {
        @Override
        public @NonNull List<SectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<SectionType>() {
                {
                    add(SectionType.CANCELLED_INDICATOR);
                    add(SectionType.HEADER);
                    add(SectionType.BARCODE);
                    add(SectionType.TIME_AND_WAIT_LIST);
                    add(SectionType.PROVIDER_DEPARTMENT);
                    add(SectionType.COMPONENT_APPOINTMENTS);
                    add(SectionType.GET_READY);
                }
            };
        }

        // Ends with COMPOSITE_INSTRUCTIONS where REGULAR has PATIENT_INSTRUCTIONS.
        @Override
        public @NonNull List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {
                {
                    add(GetReadyItemType.ECHECKIN);
                    add(GetReadyItemType.CONFIRMATION);
                    add(GetReadyItemType.COPAY);
                    add(GetReadyItemType.QUESTIONNAIRES);
                    add(GetReadyItemType.CUSTOM_FEATURES);
                    add(GetReadyItemType.VISIT_GUIDE);
                    add(GetReadyItemType.HELLO_PATIENT);
                    add(GetReadyItemType.COMPOSITE_INSTRUCTIONS);
                }
            };
        }
    },
    /**
     * Only the header, time and provider/department sections, with no GET_READY section.
     */
    EMERGENCY {
        @Override
        public @NonNull List<SectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<SectionType>() {
                {
                    add(SectionType.HEADER);
                    add(SectionType.TIME_AND_WAIT_LIST);
                    add(SectionType.PROVIDER_DEPARTMENT);
                }
            };
        }

        @Override
        public @NonNull List<GetReadyItemType> getOrderedGetReadyItems() {
            // Returns an empty list rather than null, matching the @NonNull return.
            return new ArrayList<>();
        }
    },
    /**
     * GET_READY comes second, ahead of CANCELLED_INDICATOR. The other kinds put it last when they
     * list it at all.
     */
    EVISIT {
        @Override
        public @NonNull List<SectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<SectionType>() {
                {
                    add(SectionType.HEADER);
                    add(SectionType.GET_READY);
                    add(SectionType.CANCELLED_INDICATOR);
                    add(SectionType.TIME_AND_WAIT_LIST);
                    add(SectionType.PROVIDER_DEPARTMENT);
                }
            };
        }

        @Override
        public @NonNull List<GetReadyItemType> getOrderedGetReadyItems() {
            // Four items, with no confirmation, questionnaire, visit guide or hello-patient
            // entries.
            return new ArrayList<GetReadyItemType>() {
                {
                    add(GetReadyItemType.ECHECKIN);
                    add(GetReadyItemType.COPAY);
                    add(GetReadyItemType.CUSTOM_FEATURES);
                    add(GetReadyItemType.PATIENT_INSTRUCTIONS);
                }
            };
        }
    };

    /**
     * Tests run in priority order and the first match wins, so an appointment with components is
     * COMPOSITE even if it is also an upcoming ED visit or eVisit-flagged. For example,
     * isUpcomingED false, isAdmissionOrLD true and hasEVisitFlag true gives INPATIENT.
     */
    public static AppointmentDisplayConfiguration displayConfigurationForAppointment(@NonNull Appointment appointment) {
        if (appointment.hasComponentAppointments()) {
            return COMPOSITE;
        } else if (appointment.isUpcomingED()) {
            return EMERGENCY;
        } else if (appointment.isAdmissionOrLD()) {
            return INPATIENT;
        } else if (appointment.hasEVisitFlag()) {
            return EVISIT;
        }
        return REGULAR;
    }

    /**
     * Every constant must supply both lists, and each shown override builds a new list per call.
     */
    abstract public @NonNull List<SectionType> getOrderedFutureAppointmentDetailSections();
    abstract public @NonNull List<GetReadyItemType> getOrderedGetReadyItems();
}
