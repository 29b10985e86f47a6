/*
 * Builds the ticket sent with each request from the server's token and the login method of the
 * session. Standard logins send the token unchanged; passcode and fingerprint logins put the
 * method's number and "|" in front. TicketType maps between the enum and the server's numbers,
 * falling back to Standard for numbers it does not know.
 */
package epic.mychart.android.library.utilities;

/**
 * Builds the session ticket sent with each request from the server's token and the login method
 * the session was opened with.
 */
public final class TicketUtil
{
    /**
     * Goes between the method's number and the token, giving for example "1|" before a passcode
     * session's token.
     */
    private static final String SEPARATOR = "|";

    private TicketUtil() {
    }

    /**
     * The login method of a session, as the server numbers it.
     */
    public enum TicketType {
        /** Username and password, or the organization's login page. */
        Standard(0),
        /** A four-digit passcode. */
        Passcode(1),
        /** A fingerprint. */
        Fingerprint(2);

        private final int mValue;

        TicketType(int value) {
            mValue = value;
        }

        /** @return The server's number for the method. */
        public int getValue() {
            return mValue;
        }

        /**
         * @return The method with the number; Standard for an unknown number.
         */
        public static TicketType parse(int value) {
            for (TicketType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            // An unknown number, such as 7, becomes Standard, so its tickets are sent without a
            // prefix.
            return Standard;
        }
    }

    /**
     * @return The ticket for a token: the token itself for a standard login, else the method's
     * number, "|" and the token. A token that already carries the method is returned as it is.
     */
    public static String buildTicket(String token, TicketType type) {
        // A null token or type is handed back unchanged, and a Standard token gets no prefix.
        if (token == null || type == null || type == TicketType.Standard) {
            return token;
        }
        String prefix = type.getValue() + SEPARATOR;
        // A fingerprint token "abc" becomes "2|abc"; passing "2|abc" again returns it unchanged,
        // so building twice never doubles the prefix.
        return token.startsWith(prefix) ? token : prefix + token;
    }

    /** Same as {@link #buildTicket(String, TicketType)}. */
    public static String formatTicket(String ticket, TicketType type) {
        return buildTicket(ticket, type);
    }
}
