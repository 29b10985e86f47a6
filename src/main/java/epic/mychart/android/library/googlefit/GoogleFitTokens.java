/*
 * Holds one OAuth reply's tokens in final fields set only by the constructors, so a value never
 * changes after it is built.
 */
package epic.mychart.android.library.googlefit;

/**
 * The tokens of a Google OAuth reply: the refresh token (only when an authorization code was
 * exchanged), the access token and its lifetime in seconds. Empty values mean the request failed.
 */
final class GoogleFitTokens {
    private final String refreshToken;
    private final String accessToken;
    private final long expiresIn;

    /**
     * Tokens of a refresh: no refresh token.
     */
    GoogleFitTokens(String accessToken, long expiresIn) {
        // Delegates with an empty refresh token, so callers check for emptiness rather than null
        // after a refresh.
        this("", accessToken, expiresIn);
    }

    GoogleFitTokens(String refreshToken, String accessToken, long expiresIn) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns the access token's lifetime in seconds.
     */
    long getExpiresIn() {
        return expiresIn;
    }
}
