package com.brivitra.patientengagement.happeningsoon.model;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Model class for the event details response
 */

public class AppointmentDetails {

    @SerializedName("InstructionsPlainText")
    private String instructionsPlainText;

    @SerializedName("InstructionsHTML")
    private String instructionsHtml;

    @SerializedName("Procedures")
    private ArrayList<EventProcedure> procedures;

    @SerializedName("Providers")
    private ArrayList<EventProvider> providers;

    /**
     * Returns a boolean indicating whether this event has any associated procedures.
     */
    public Boolean hasProcedures() {
        // A null list and an empty list both give false.
        return (procedures != null) ? procedures.size() > 0 : false;
    }

    /**
     * Returns a boolean indicating whether this event has any associated providers.
     */
    public Boolean hasProviders() {
        return (providers != null) ? providers.size() > 0 : false;
    }

    /**
     * Returns a boolean indicating whether this event has instructions, either HTML or plain text.
     */
    public Boolean hasInstructions() {
        // Text that is only whitespace counts as absent. Either format alone is enough.
        return !StringUtils.isNullOrWhiteSpace(instructionsPlainText) ||
               !StringUtils.isNullOrWhiteSpace(instructionsHtml);
    }

    public String getInstructionsPlainText() {
        return instructionsPlainText;
    }

    public String getInstructionsHtml() { return instructionsHtml; }

    public ArrayList<EventProcedure> getProcedures() {
        return procedures;
    }

    /**
     * Keeps the first provider seen for each provider ID and preserves list order. For example,
     * IDs A, B, A give A, B. HashSet holds one null, so only the first provider with a null ID is
     * kept.
     */
    public ArrayList<EventProvider> getUniqueProviders() {
        ArrayList<EventProvider> uniqueList = new ArrayList<>();
        HashSet<String> providerSet = new HashSet<>();

        for(EventProvider provider : providers) {
            if(!providerSet.contains(provider.getProviderID())) {
                providerSet.add(provider.getProviderID());
                uniqueList.add(provider);
            }
        }
        return uniqueList;
    }
}
