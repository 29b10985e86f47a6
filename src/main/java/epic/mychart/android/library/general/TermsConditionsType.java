/*
 * Maps the server's "showterms" text to a terms type: blank, out-of-range or unrecognized input
 * gives NONE, so a login never fails on an odd value.
 */
package epic.mychart.android.library.general;

import java.util.Locale;

/**
 * The terms the server asks the user to accept at login (the authenticate response's
 * "showterms" value).
 */
public enum TermsConditionsType {
    /** Nothing to accept. */
    NONE,
    /** The terms and conditions, never accepted before. */
    NEWTERMS,
    /** The terms and conditions, changed since last accepted. */
    UPDATEDTERMS,
    /** Only the proxy disclaimer. */
    PROXYDISCLAIMERONLY;

    /**
     * @param value The server's value: a constant's name in any case, or its number.
     * @return The matching type; NONE for an empty or unknown value.
     */
    public static TermsConditionsType fromServerValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return NONE;
        }
        String trimmed = value.trim();
        try {
            // A number is taken as the constant's position in declaration order, so "1" gives
            // NEWTERMS and "4" or "-1" give NONE.
            int number = Integer.parseInt(trimmed);
            return number >= 0 && number < values().length ? values()[number] : NONE;
        } catch (NumberFormatException e) {
            // Non-numeric text is compared by name ignoring case, so " updatedTerms " gives
            // UPDATEDTERMS.
            for (TermsConditionsType type : values()) {
                if (type.name().equals(trimmed.toUpperCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        return NONE;
    }
}
