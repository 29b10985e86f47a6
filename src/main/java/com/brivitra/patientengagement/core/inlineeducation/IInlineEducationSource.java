/*
 * Describes an item that can offer inline education. The nested enum names the item's kind,
 * pairing each kind with a short code and a number, and implementers report the context ID, the
 * kind, and whether an education source exists.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import androidx.annotation.NonNull;

public interface IInlineEducationSource {

    enum InlineEducationType {
        DIAGNOSES("LPL", 1),
        /**
         * MEDICATIONS and LAB_RESULTS share the same code, so getINI alone cannot tell them apart;
         * getValue can.
         */
        MEDICATIONS("ORD", 2),
        PROCEDURES("ORP", 3),
        LAB_RESULTS("ORD", 4);

        private final String _ini;
        private int _value;

        InlineEducationType(String INI, int value) {
            _ini = INI;
            _value = value;
        }

        public String getINI() {
            return _ini;
        }
        public int getValue() {
            return _value;
        }
    }

    @NonNull
    String getInlineEducationContextID();

    @NonNull
    InlineEducationType getInlineEducationContext();

    boolean hasEducationSource();

}
