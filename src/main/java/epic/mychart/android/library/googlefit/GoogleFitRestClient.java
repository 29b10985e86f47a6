package epic.mychart.android.library.googlefit;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.GoogleAuthException;

import epic.mychart.android.library.trackmyhealth.FlowsheetRowType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * REST requests to Google fit
 */

final class GoogleFitRestClient {

    /**
     * Query Google restAPI to fetch fitness data given a start and end date and data type
     *
     * @param accessToken   an initialized access token to do the query
     * @param startDate     the start date
     * @param endDate       the end date
     * @param dataTypeInt   the data type to be fetching
     * @param nextPageToken the next page token to pull the next set of data
     * @return a string from Google with the requested data, or an empty string
     * @throws IOException unable to get data
     */
    static String fetchFitnessData(@NonNull String accessToken, @NonNull Date startDate, @NonNull Date endDate, int dataTypeInt, String nextPageToken) throws IOException, GoogleAuthException {
        // If we don't have enough information, get outta dodge
        if (StringUtils.isNullOrWhiteSpace(accessToken)) {
            // A blank token or an unknown type returns "" instead of throwing. The sync task
            // treats that as a failed fetch and leaves its error flag alone.
            return "";
        }

        // Convert the data type
        FlowsheetRowType dataType = FlowsheetRowType.toDataType(dataTypeInt);
        if (dataType == FlowsheetRowType.UNKNOWN) {
            return "";
        }

        // Build the Google request
        String requestData;
        // The row type builds the full URL, including the page token. A blank URL means no request
        // is made.
        String guessUrl = dataType.getGoogleFitRestRequestUrl(startDate, endDate, nextPageToken);
        if (!StringUtils.isNullOrWhiteSpace(guessUrl)) {
            requestData = downloadText(accessToken, guessUrl);
        } else {
            requestData = "";
        }

        // Return the response
        return requestData;
    }

    /**
     * Download a to a string
     *
     * @param accessToken valid access token
     * @param urlString   URL to interpret and download data from
     * @return string data
     * @throws IOException          unable to get data or exception converting downloaded bytes to a string
     * @throws GoogleAuthException server encountered an authentication issue
     */
    private static String downloadText(@NonNull String accessToken, @NonNull String urlString) throws IOException, GoogleAuthException {
        byte[] data = downloadBytes(accessToken, urlString);
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        return new String(data);
    }

    /**
     * Download the contents of an pulled from URL string
     *
     * @param accessToken valid access token
     * @param urlString   URL to interpret and download data from
     * @return a byte array of the contents downloaded to the URL Connection
     * @throws IOException          unable to get data
     * @throws GoogleAuthException server encountered an authentication issue
     */
    private static byte[] downloadBytes(@NonNull String accessToken, @NonNull String urlString) throws IOException, GoogleAuthException {

        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        ByteArrayOutputStream output = null;
        InputStream inputStream = null;

        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Content-length", "0");
            connection.setRequestMethod("GET");

            int statusCode = connection.getResponseCode();
            // Any status other than 200, including server errors, is reported as
            // GoogleAuthException. The sync task counts it toward its two-failures-in-a-row rule.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                throw new GoogleAuthException(connection.getResponseMessage() + ": with " + urlString + " and Response code " + connection.getResponseCode());
            }

            output = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024]; // Adjust if you want
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }

            return output.toByteArray();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Refresh Google access token
     *
     * @param googleFitClientId     OAuth client id
     * @param googleFitClientSecret OAuth client secret
     * @param refreshToken          access token suitable for refreshing
     * @return access token and expire time; or empty
     */
    static GoogleFitTokens refreshAccessToken(@NonNull String googleFitClientId,
                                                 @NonNull String googleFitClientSecret,
                                                 @NonNull String refreshToken) {
        // An empty token with zero expiry is the failure result. Callers check for it instead of
        // catching exceptions.
        String newAccessToken = "";
        long accessTokenExpires = 0L;

        String reqContent = "client_id=" + googleFitClientId + "&client_secret=" + googleFitClientSecret + "&refresh_token=" + refreshToken + "&grant_type=refresh_token";

        // Post refresh request
        try {
            String tokenReply = postTokenRequest(reqContent);

            // Extract the fields from a JSON object
            JSONObject fitnessReplyJson = new JSONObject(tokenReply);
            if (fitnessReplyJson.has("access_token")) {
                newAccessToken = fitnessReplyJson.getString("access_token");
                if (fitnessReplyJson.has("expires_in")) {
                    // getString also accepts a numeric JSON value by converting it to text, so a
                    // plain number or a quoted number both parse.
                    accessTokenExpires = Integer.parseInt(fitnessReplyJson.getString("expires_in"));
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

        return new GoogleFitTokens(newAccessToken, accessTokenExpires);
    }

    /**
     * Exchange Google authorization code for refresh token
     *
     * @param clientId     OAuth client id
     * @param clientSecret OAuth client secret
     * @param authCode     authorization code to convert
     * @return refresh token, access token, and access token expire time; or empty
     */
    static GoogleFitTokens exchangeAuthCode(@NonNull String clientId,
                                                 @NonNull String clientSecret,
                                                 @NonNull String authCode) {
        String newRefreshToken = "";
        String newAccessToken = "";
        long accessTokenExpires = 0L;

        // redirect_uri is sent with an empty value.
        String reqContent = "code=" + authCode + "&client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=authorization_code&redirect_uri=";

        // Post refresh request
        try {
            String tokenReply = postTokenRequest(reqContent);

            // Extract the fields from a JSON object
            JSONObject fitnessReplyJson = new JSONObject(tokenReply);
            // Each field is read on its own, so a refresh token is kept even when the access token
            // is missing.
            if (fitnessReplyJson.has("refresh_token")) {
                newRefreshToken = fitnessReplyJson.getString("refresh_token");
            }
            if (fitnessReplyJson.has("access_token")) {
                newAccessToken = fitnessReplyJson.getString("access_token");
                if (fitnessReplyJson.has("expires_in")) {
                    accessTokenExpires = Integer.parseInt(fitnessReplyJson.getString("expires_in"));
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

        return new GoogleFitTokens(newRefreshToken, newAccessToken, accessTokenExpires);
    }

    /**
     * Do a REST HTTP post to the Google OAuth endpoint
     *
     * @param reqContent content to post
     * @return body of post response
     */
    private static String postTokenRequest(@NonNull String reqContent) throws IOException, GoogleAuthException {

        // Both grant types post to this one endpoint.
        String urlBase = FlowsheetRowType.getGoogleApiHost();
        String urlLoc = "/oauth2/v4/token";
        URL url = new URL(urlBase + urlLoc);
        StringBuilder tokenReply = new StringBuilder();
        HttpURLConnection connection = null;
        InputStreamReader is = null;
        BufferedReader br = null;
        BufferedOutputStream outputStream = null;
        BufferedWriter writer = null;

        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Stream the request body in chunks of the default size
            connection.setChunkedStreamingMode(0);
            // Chunked mode and the output flags must be set before connecting.
            connection.connect();

            outputStream = new BufferedOutputStream(connection.getOutputStream());
            // The form body is written as UTF-8.
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(reqContent);
            // Closing ends the chunked body before the reply is read; a later close would fail.
            writer.close();

            is = new InputStreamReader(connection.getInputStream());
            br = new BufferedReader(is);

            String line;
            // Lines are joined without separators, which leaves JSON content intact.
            while ((line = br.readLine()) != null) {
                tokenReply.append(line);
            }
        } catch (Exception e) {
            String urlComplete = urlBase + urlLoc;
            String message = "Refresh Token " + (connection == null ? "Null connection" : connection.getResponseMessage()) + ": with " + urlComplete + " and Response code " + (connection == null ? "Null connection" : connection.getResponseCode());
            // Every failure here becomes GoogleAuthException, including a non-200 reply that makes
            // getInputStream throw. Both callers catch it and return an empty result.
            throw new GoogleAuthException(message);
        } finally {
            if (is != null) {
                is.close();
            }
            if (br != null) {
                br.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return tokenReply.toString();
    }
}
