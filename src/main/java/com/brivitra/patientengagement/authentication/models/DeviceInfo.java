/*
 * Gathers the device's ID, name and model plus the user's app ID into a Gson-annotated object
 * whose fields serialize under the keys ID, Name, Model and App for web service requests.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.google.gson.annotations.SerializedName;

/**
 * Internal model class representing a DeviceInfo structure used for WebService calls
 */
public class DeviceInfo {

    @SerializedName("ID")
    private String deviceId;

    @SerializedName("Name")
    private String deviceName;

    @SerializedName("Model")
    private String deviceModel;

    @SerializedName("App")
    private String appId;

    public DeviceInfo(UserContext userContext) {
        // A null context leaves every field null rather than throwing.
        if (userContext == null) {
            return;
        }

        deviceId = DeviceUtil.getID(userContext);
        deviceName = DeviceUtil.getName();
        deviceModel = DeviceUtil.getModel();
        appId = userContext.getUser().getAppID();
    }

}
