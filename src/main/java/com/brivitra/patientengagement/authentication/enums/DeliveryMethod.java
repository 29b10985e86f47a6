/*
 * Each constant carries its server code twice, once for Gson's mapping and once in _value for
 * getValue and fromValue, so the two have to stay equal when a method is added.
 */
package com.brivitra.patientengagement.authentication.enums;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A way to deliver a two-factor code. Gson maps the numeric codes in the JSON to these constants;
 * the same code is sent back as the destination of a code request.
 */
public enum DeliveryMethod {
    @SerializedName("0") None("0"),
    @SerializedName("1") Email("1"),
    @SerializedName("2") SMS("2");

    private final String _value;

    DeliveryMethod(String value) {
        _value = value;
    }

    /**
     * @return the code the server uses for this delivery method.
     */
    public String getValue() {
        return _value;
    }

    /**
     * Parses a delivery method sent by the server, as its code or as its name (like the login
     * response's two-factor status). Surrounding whitespace is ignored.
     *
     * @return the delivery method, or null when the value is blank, None or unrecognized.
     */
    @Nullable
    public static DeliveryMethod fromValue(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        for (DeliveryMethod method : values()) {
            // None is never returned, so "0" or "none" gives null just like an unknown value; e.g.
            // " sms " trims to "sms" and matches SMS by name, while "2" matches it by code.
            if (method != None && (method._value.equals(trimmed) || method.name().equalsIgnoreCase(trimmed))) {
                return method;
            }
        }
        return null;
    }
}
