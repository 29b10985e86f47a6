/*
 * Holds two-factor settings that Gson deserializes from a server response: the user and system
 * delivery method lists, the email and phone on file, and three flags for trusting the device and
 * opting in. The getters return the stored values, and two of them, allowOptIn and isOptedIn,
 * fulfil the component API interface.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.DeliveryMethod;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Internal model class representing Two Factor Information returned by the server
 *
 * This model is also exposed through the Authentication Component API
 */
public class TwoFactorInformation implements IAuthenticationComponentAPI.ITwoFactorInformation {

    @SerializedName("UserDeliveryMethods")
    private ArrayList<DeliveryMethod> userDeliveryMethods;

    @SerializedName("SystemDeliveryMethods")
    private ArrayList<DeliveryMethod> systemDeliveryMethods;

    @SerializedName("Email")
    private String email;

    @SerializedName("Phone")
    private String phone;

    @SerializedName("CanTrustDevice")
    private boolean canTrustDevice;

    @SerializedName("AllowOptIn")
    private boolean allowOptIn;

    @SerializedName("IsOptedIn")
    private boolean optedIn;

    /**
     * Returns the deserialized list itself rather than a copy, so a caller's changes alter this
     * object; the value is null when the response lacked the key.
     */
    public ArrayList<DeliveryMethod> getUserDeliveryMethods() {
        return userDeliveryMethods;
    }

    @Override
    public boolean allowOptIn() {
        return allowOptIn;
    }

    public ArrayList<DeliveryMethod> getSystemDeliveryMethods() {
        return systemDeliveryMethods;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public boolean getCanTrustDevice() {
        return canTrustDevice;
    }

    @Override
    public boolean isOptedIn() {
        return optedIn;
    }
}
