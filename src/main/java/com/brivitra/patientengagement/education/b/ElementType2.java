/*
 * Classifies an education element by the caret-separated segments in its key: three or more is
 * Point, two is Topic, and one or a null key is Title, so "a^b^c" is a Point.
 */
package com.brivitra.patientengagement.education.b;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.education.d.EducationElement;

public enum ElementType2 {
    Title,
    Topic,
    Point,
    Unknown;

    @NonNull
    public static ElementType2 fromElement(@NonNull EducationElement e) {
        String key = e.getElementKey();
        int segments = 0;
        if (key != null) {
            segments = key.split("\\^").length;
        }
        if (segments > 2) {
            return Point;
        }
        if (segments > 1) {
            return Topic;
        }
        return Title;
    }

}
