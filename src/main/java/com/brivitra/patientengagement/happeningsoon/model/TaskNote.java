/*
 * Holds a task note's comments and plain-text instructions, filled by Gson and read through plain
 * getters.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import com.google.gson.annotations.SerializedName;

public class TaskNote {
    @SuppressWarnings("unused")
    @SerializedName("Comments")
    private String comments;
    public String getComments() {return comments;}

    @SerializedName("InstructionsPlainText")
    private String instructionsPlainText;
    public String getInstructionsPlainText() {return instructionsPlainText;}
}
