/*
 * Holds one web session event as a type tag plus a user context and an optional patient context,
 * all in final fields. The constructor is private, so instances come only from the static
 * factories, each of which fixes the tag and passes both contexts through as given. Code that
 * receives an event switches on getEventType and reads the contexts through the getters.
 */
package com.brivitra.patientengagement.core.mychartweb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

class WebSessionEvent {
    /**
     * Kinds of session event; each constant has exactly one factory below that produces it.
     */
    enum SessionEventType {
        INIT_SESSION,
        SWITCH_CONTEXT,
        CLEANUP_SESSION,
        KEEP_ALIVE,
        SET_UP_LOGOUT
    }

    private final SessionEventType _eventType;
    private final UserContext _userContext;
    /**
     * May be null, since every factory accepts a nullable patient context.
     */
    private final PatientContext _patientContext;

    /**
     * The androidx annotations are not checked at runtime here, so a null userContext would be
     * stored as given.
     */
    private WebSessionEvent(@NonNull SessionEventType eventType, @NonNull UserContext userContext, @Nullable PatientContext patientContext) {
        _eventType = eventType;
        _userContext = userContext;
        _patientContext = patientContext;
    }

    @NonNull
    SessionEventType getEventType() {
        return _eventType;
    }

    @NonNull
    UserContext getUserContext() {
        return _userContext;
    }

    @Nullable
    PatientContext getPatientContext() {
        return _patientContext;
    }

    @NonNull
    static WebSessionEvent getInitEvent(@NonNull UserContext userContext, @Nullable PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.INIT_SESSION, userContext, patientContext);
    }

    @NonNull
    static WebSessionEvent getSwitchContextEvent(@NonNull UserContext userContext, @Nullable PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.SWITCH_CONTEXT, userContext, patientContext);
    }

    @NonNull
    static WebSessionEvent getCleanUpEvent(@NonNull UserContext userContext, @Nullable PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, userContext, patientContext);
    }

    @NonNull
    static WebSessionEvent getKeepAliveEvent(@NonNull UserContext userContext, @Nullable PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.KEEP_ALIVE, userContext, patientContext);
    }

    @NonNull
    static WebSessionEvent getSetUpLogoutEvent(@NonNull UserContext userContext, @Nullable PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.SET_UP_LOGOUT, userContext, patientContext);
    }
}
