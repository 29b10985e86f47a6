/*
 * Gson model for a procedure that also serves as an inline-education source of the procedures
 * type. It is keyed by its ProcedureID and carries a flag saying whether education content exists
 * for it.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.google.gson.annotations.SerializedName;

public class EventProcedure implements IInlineEducationSource {

    @SerializedName("Name") private String name;
    @SerializedName("ProcedureID") private String procedureID;
    @SerializedName("HasEducationSource") private boolean hasEducationSource;

    public String getName() { return name; }

    @Override
    @NonNull
    public IInlineEducationSource.InlineEducationType getInlineEducationContext() {
        return IInlineEducationSource.InlineEducationType.PROCEDURES;
    }

    @Override
    @NonNull
    public String getInlineEducationContextID() {
        return procedureID;
    }

    @Override
    public boolean hasEducationSource() {
        return hasEducationSource;
    }
}
