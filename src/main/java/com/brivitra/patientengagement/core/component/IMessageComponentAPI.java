/*
 * Contract for opening the messaging screen: callers check hasAccessForMessageActivity, then build
 * an Intent either from an IMessageProvider or from explicit department, provider, note, flag and
 * identifier arguments.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;

/**
 * API for any component which wants to host a Message related views.
 */
public interface IMessageComponentAPI extends IComponentAPI {
    /**
     * Overload that describes the recipient through an IMessageProvider rather than separate
     * fields.
     */
    Intent getMessageActivityIntent(@Nullable PatientContext patientContext, Context context, IMessageProvider provider);
    Intent getMessageActivityIntent(@Nullable PatientContext patientContext, Context context, String departmentId, String departmentName, String pcpId, String pcpName, String noteId, boolean isReply, boolean isAmendMessage, boolean isPrefilledTextReply, boolean isPensieve, String messageTemplateType, boolean supportFollowupMessages, String messageId, String mrn);

    ComponentAccessResult hasAccessForMessageActivity(@Nullable PatientContext patientContext);

    /**
     * Recipient data read by the first overload: id, photo URL, name, whether it is a pcp and its
     * pcp type, and an out-of-contact end date.
     */
    interface IMessageProvider {
        String getId();

        String getPhotoUrl();

        String getName();

        boolean isPcp();

        String getPcpType();

        Date getOutOfContactEndDate();
    }
}
