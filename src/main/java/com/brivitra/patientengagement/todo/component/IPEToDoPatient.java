package com.brivitra.patientengagement.todo.component;

/**
 * Implemented by host patients that can report care companion enrollment to the to-do component.
 */
public interface IPEToDoPatient {
    /**
     * @return true when the patient is enrolled in the care companion program.
     */
    boolean isCareCompanionEnrolled();
}
