/*
 * Holds one encounter's medications as four lists that Gson fills from the keys named in
 * @SerializedName, split into regular and PRN entries, each kept either as single medications or
 * as linked groups. The getters return the stored lists themselves, so MedicationsAdapter reads
 * them directly and any change made through a returned list changes this object.
 */
package com.brivitra.patientengagement.medications.encounter;

import com.brivitra.patientengagement.medications.models.MedicationLinks;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EncounterMedications {

    @SerializedName("PossibleFilter")
    private boolean possibleFilter = false;
    @SerializedName("Medications")
    private ArrayList<Medication2> medications = new ArrayList<>();
    @SerializedName("LinkedMedications")
    private ArrayList<MedicationLinks> linkedMedications = new ArrayList<>();

    @SerializedName("PRNMedications")
    private ArrayList<Medication2> prnMedications = new ArrayList<>();
    @SerializedName("LinkedPRNMedications")
    private ArrayList<MedicationLinks> linkedPrnMedications = new ArrayList<>();

    /**
     * True if any one of the four lists has an entry, so an encounter with only PRN medications
     * counts.
     */
    public boolean hasAnyMedications(){
        return !medications.isEmpty() || !linkedMedications.isEmpty() || !prnMedications.isEmpty() || !linkedPrnMedications.isEmpty();
    }
    public boolean getPossibleFilter(){return possibleFilter;}
    public ArrayList<Medication2> getMedications(){return medications;}
    public ArrayList<MedicationLinks> getLinkedMedications(){return linkedMedications;}
    public ArrayList<Medication2> getPrnMedications(){return prnMedications;}
    public ArrayList<MedicationLinks> getLinkedPrnMedications(){return linkedPrnMedications;}


}
