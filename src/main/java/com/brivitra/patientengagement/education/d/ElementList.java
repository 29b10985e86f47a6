/*
 * Gson-mapped list of education titles; findElement returns the first title whose id matches the
 * given one ignoring case, or null when none matches or the list is absent.
 */
package com.brivitra.patientengagement.education.d;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A wrapper class for a list of education titles.
 */
public class ElementList {

    @SerializedName("ChildEducationElements")
    private List<EducationTitle> childElements;

    public ElementList() {

    }

    @Nullable
    public EducationTitle findElement(String elementId) {
        if (childElements != null) {
            for (EducationTitle cur : getChildElements()) {
                // elementId must be non-null, since equalsIgnoreCase is called on it.
                if (elementId.equalsIgnoreCase(cur.getElementId())) {
                    return cur;
                }
            }
        }
        return null;
    }

    public List<EducationTitle> getChildElements() {
        return childElements;
    }
}
