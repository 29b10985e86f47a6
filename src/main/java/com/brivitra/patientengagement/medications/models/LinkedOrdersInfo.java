package com.brivitra.patientengagement.medications.models;

/**
 * Gson model of the "LinkedOrdersInfo" object of a medication. Nothing reads its contents: the
 * links themselves arrive grouped in MedicationLinks. Null when the response omits it.
 */
public class LinkedOrdersInfo {
}
