package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.IPEPatient;

/**
 * A patient as the to-do component sees it: a host patient that also reports care companion
 * enrollment.
 */
public interface IPEToDoPatient extends IPEPatient {
    /**
     * @return true when the patient is enrolled in the care companion program.
     */
    boolean isCareCompanionEnrolled();
}
