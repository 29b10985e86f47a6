/*
 * Gson model for an event's instructions, patient notes, visit type names, procedures and
 * providers. The has* methods treat null or empty lists and blank strings as absent, so callers
 * can check them before using the raw getters, which may return null. getUniqueProviders collapses
 * providers that share an id.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class EventInstructions {

    @SerializedName("InstructionsHTML") private String instructionsHtml;
    @SerializedName("InstructionsPlainText") private String instructionsPlainText;
    @SerializedName("PatientNotes") private String patientNotes;
    @SerializedName("VisitTypeNames") private ArrayList<String> visitTypeNames;
    @SerializedName("Procedures") private ArrayList<EventProcedure> procedures;
    @SerializedName("Providers") private ArrayList<EventProvider> providers;

    public Boolean hasVisitTypes() {return visitTypeNames != null && visitTypeNames.size() > 0;}
    public Boolean hasProcedures() {return procedures != null && procedures.size() > 0;}
    public Boolean hasProviders() {return providers != null && providers.size() > 0;}
    public boolean hasPatientNotes() {return !StringUtils.isNullOrWhiteSpace(patientNotes);}
    /**
     * True when either the plain-text or the HTML version has non-blank text.
     */
    public boolean hasInstructions() { return !StringUtils.isNullOrWhiteSpace(instructionsPlainText) || !StringUtils.isNullOrWhiteSpace(instructionsHtml);}
    public String getInstructionsPlainText() { return instructionsPlainText;}
    public String getInstructionsHtml() { return instructionsHtml;}
    public String getPatientNotes() { return patientNotes;}
    public ArrayList<String> getVisitTypeNames() { return visitTypeNames; }
    public ArrayList<EventProcedure> getProcedures() {
        return procedures;
    }

    /**
     * Keeps the first provider for each id and preserves the original order. Ids are compared
     * after getProviderID trims them, so "A", "B", "A " yields only the first two providers.
     */
    public ArrayList<EventProvider> getUniqueProviders() {
        ArrayList<EventProvider> uniqueProviders = new ArrayList<>();
        HashSet<String> seenProviderIdentifiers = new HashSet<>();
        for(EventProvider provider : providers){
            if(!seenProviderIdentifiers.contains(provider.getProviderID())){
                uniqueProviders.add(provider);
                seenProviderIdentifiers.add(provider.getProviderID());
            }
        }
        return uniqueProviders;
    }

}
