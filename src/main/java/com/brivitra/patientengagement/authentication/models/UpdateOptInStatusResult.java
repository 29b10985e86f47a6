package com.brivitra.patientengagement.authentication.models;

/**
 * Internal model class for the response to an UpdateOptInStatus web service request. The request
 * only tells the server to refresh the user's two-factor status after an opt in, opt out or
 * skipped enrollment; the caller reads nothing from the response.
 */
public class UpdateOptInStatusResult {
}
