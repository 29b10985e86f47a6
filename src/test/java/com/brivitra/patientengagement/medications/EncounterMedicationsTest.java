/*
 * Parses EncounterMedications with a plain Gson and checks the linked-order groups, their operator
 * mapping and the empty case.
 */
package com.brivitra.patientengagement.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.medications.encounter.EncounterMedications;
import com.brivitra.patientengagement.medications.models.LinkOperator;
import com.brivitra.patientengagement.medications.models.MedicationLinks;
import com.google.gson.Gson;

import org.junit.Test;

/**
 * The encounter medication list groups linked orders under an AND/OR operator.
 */
public class EncounterMedicationsTest {

    @Test
    public void linkedOrdersKeepTheirOperator() {
        // Linked as-needed orders arrive under LinkedPRNMedications. Member B carries an empty
        // LinkedOrdersInfo object and must still count as one of the two members.
        EncounterMedications meds = new Gson().fromJson("{\"Medications\":[{\"Name\":\"Aspirin\",\"ID\":\"1\"}],"
                + "\"LinkedPRNMedications\":[{\"OrderLinkType\":\"2\",\"LinkedMedications\":[{\"Name\":\"A\"},{\"Name\":\"B\",\"LinkedOrdersInfo\":{}}]}]}",
                EncounterMedications.class);

        assertTrue(meds.hasAnyMedications());
        assertEquals("Aspirin", meds.getMedications().get(0).getName());
        MedicationLinks links = meds.getLinkedPrnMedications().get(0);
        // OrderLinkType "2" is expected to map to OR.
        assertEquals(LinkOperator.OR, links.getOrderLinkType());
        assertEquals(2, links.getLinkedMedications().size());
    }

    @Test
    public void missingOperatorStaysBlank() {
        EncounterMedications meds = new Gson().fromJson("{\"LinkedMedications\":[{\"LinkedMedications\":[]}]}", EncounterMedications.class);
        // With no OrderLinkType the operator is BLANK, not null.
        assertEquals(LinkOperator.BLANK, meds.getLinkedMedications().get(0).getOrderLinkType());

        // An empty object yields no medications of any kind.
        assertFalse(new Gson().fromJson("{}", EncounterMedications.class).hasAnyMedications());
    }
}
