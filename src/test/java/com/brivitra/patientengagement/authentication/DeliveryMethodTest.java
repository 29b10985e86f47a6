/*
 * Checks how delivery-method codes map both ways. Gson turns the code strings of a two-factor info
 * payload into DeliveryMethod lists in their given order. fromValue parses one option from a code
 * or a name with spaces around it, and returns null for anything it does not know.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.authentication.enums.DeliveryMethod;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;

/**
 * Delivery methods arrive as codes in the GetInfo response and are sent back as the code request's destination.
 */
public class DeliveryMethodTest {

    @Test
    public void getInfoResponseListsUserAndSystemMethods() {
        TwoFactorInformation info = new Gson().fromJson(
                "{\"UserDeliveryMethods\":[\"2\"],\"SystemDeliveryMethods\":[\"1\",\"2\"],\"AllowOptIn\":true,\"IsOptedIn\":false}",
                TwoFactorInformation.class);

        assertEquals(Arrays.asList(DeliveryMethod.SMS), info.getUserDeliveryMethods());
        assertEquals(Arrays.asList(DeliveryMethod.Email, DeliveryMethod.SMS), info.getSystemDeliveryMethods());
        // getValue gives back the same code string that was parsed, so a method read from the
        // response can be sent back unchanged.
        assertEquals("2", info.getUserDeliveryMethods().get(0).getValue());
    }

    @Test
    public void loginOptionsParseByCodeOrNameAndDropTheRest() {
        assertEquals(DeliveryMethod.Email, DeliveryMethod.fromValue("1"));
        assertEquals(DeliveryMethod.SMS, DeliveryMethod.fromValue(" sms "));
        // "0" is not a known code, so it gets null like an unknown name and no default method is
        // picked.
        assertEquals(null, DeliveryMethod.fromValue("0"));
        assertEquals(null, DeliveryMethod.fromValue("fax"));
        assertEquals(null, DeliveryMethod.fromValue(null));
    }
}
