/*
 * Builds ready-to-send HTTP calls for a patient's to-do, task, progress, time-zone and
 * notification-setting endpoints, and returns each one unsent as an IWebService. Callers get the
 * builders through getService, which creates one shared instance of the private implementation on
 * the first call and returns that same instance afterwards. Every builder runs the same steps in
 * the same order. It resolves a base URL from the patient or the global UrlProvider, appends a
 * fixed suffix, and adds the patient index and endpoint segment when the patient supports them. It
 * then sets the user agent, authorization and two custom headers from the session user, picks
 * request and response processors, and attaches any named parameters. The only per-call state is
 * the PatientContext passed in, because the implementation class has no fields.
 */
package com.brivitra.patientengagement.todo.component;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.todo.models.ServiceResponses.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.ServiceResponses.PatientCreatedTasks;
import com.brivitra.patientengagement.todo.models.ServiceResponses.PersonalizedGroups;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ProgressData;
import com.brivitra.patientengagement.todo.models.ServiceResponses.TimeZoneList;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ToDoChanges;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ToDoEventList;
import com.brivitra.patientengagement.todo.models.ServiceResponses.TaskInstanceList;
import com.brivitra.patientengagement.todo.models.ServiceResponses.DeleteTaskResponse;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.TaskActionRequest;
import com.brivitra.patientengagement.todo.models.TaskUpdateResponse;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

import java.util.List;

public class ToDoServiceProvider {

    //Singleton reference.
    private static ToDoWebService _instance;

    /**
     * Gets the WebService class to call To-Do web services.
     * @return The WebService class to call To-Do web services.
     */
    public static ToDoWebService getService(){
        // The instance is created on the first call and kept in the static field, so every later
        // call returns the same object. The implementation keeps no fields, so sharing one
        // instance carries no patient data from one call to the next.
        if(_instance == null){
            _instance = new ToDoServiceImpl();
        }

        return _instance;
    }

    /**
     * The implementation class to call to-do web services.
     */
    private static class ToDoServiceImpl implements ToDoWebService {

        /**
         * Builds the call to the gettimezonelist endpoint, which sends no parameters and parses
         * the JSON reply into TimeZoneList. The steps below are the template that every other
         * builder in this class repeats. The other builders differ only in the suffix literal, the
         * endpoint segment, the request format, the response class and the parameters they add.
         */
        @Override
        public IWebService<TimeZoneList> getTimeZoneList(PatientContext context){
            WebService<TimeZoneList> gettimezone = new WebService<>();
            Uri.Builder gettimezoneurl = new Uri.Builder();
            // The interconnect URL stored on the patient is preferred. If the context or the
            // patient is null, this expression gives null instead of throwing, so the fallback
            // below is used.
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            // A patient URL that is null, empty or only whitespace counts as missing, and the
            // global UrlProvider value for the same UrlType replaces it.
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The suffix is joined straight onto the string with no separator, so it extends the
            // last path segment instead of adding a new one. For example, a base ending in svc
            // becomes svc_2018.
            baseUrl += "_2018";

            // encodedPath takes the string as already encoded, so its characters are not escaped a
            // second time. The builder has no scheme or authority set, so the built string is just
            // this path plus any appended segments, and a full base URL passes through unchanged.
            gettimezoneurl.encodedPath(baseUrl);

            // The endpoint segment is added only when the patient implements IPEPatientIndex;
            // otherwise the URL ends at the suffixed base. instanceof is false for null, so a null
            // context or patient also skips this step.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                // appendEncodedPath adds a slash between the existing path and the new text and
                // does not escape the text, so the slash inside the string stays a real separator.
                // With a base of svc_2018 and an index of 42, the path becomes
                // svc_2018/42/gettimezonelist.
                gettimezoneurl.appendEncodedPath(patient.getPatientIndex() + "/gettimezonelist");
            }

            // The URL is turned into a string at build time, so later changes to the patient's URL
            // or index do not affect this call object.
            gettimezone.setUrl(gettimezoneurl.build().toString());
            gettimezone.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // From here on, context and its user are used with no null check. Callers must
            // therefore pass a context with a non-null user, even though the URL steps above
            // accept null. The token is read now and stored with a fixed scheme word and a space
            // in front of it.
            gettimezone.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            // The locale and device ID go into two custom headers, both read from the same session
            // user as the token.
            gettimezone.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            gettimezone.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            // The JSON request format is chosen even though this call adds no parameters. The two
            // builders that use the Get format are the only places where this choice differs.
            gettimezone.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor receives the target class and the context, so it can decode
            // the reply into TimeZoneList.
            gettimezone.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TimeZoneList.class, context));

            // The call is returned fully configured but not sent; nothing in this method performs
            // the network request.
            return gettimezone;
        }

        /**
         * Creates the web service call towards the webservice @"putnotificationtimezonesetting"
         */
        @Override
        public IWebService<DeleteTaskResponse> putTimeZoneSetting(PatientContext context, String notificationTimeZone){
            // Uses the same base-resolution and header steps as getTimeZoneList, with suffix _2018
            // and the putnotificationtimezonesetting segment. The reply is decoded into
            // DeleteTaskResponse, the response class that most of the write calls in this class
            // share.
            WebService<DeleteTaskResponse> setNotificationTimeZone = new WebService<>();
            Uri.Builder setNotificationTimeZoneurl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2018";

            setNotificationTimeZoneurl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                setNotificationTimeZoneurl.appendEncodedPath(patient.getPatientIndex() + "/putnotificationtimezonesetting");
            }

            setNotificationTimeZone.setUrl(setNotificationTimeZoneurl.build().toString());
            setNotificationTimeZone.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The token string is read into the call object now, so a token refreshed after
            // building will not reach this call; rebuild the call to pick it up.
            setNotificationTimeZone.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            setNotificationTimeZone.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            setNotificationTimeZone.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            setNotificationTimeZone.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            setNotificationTimeZone.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            // The time-zone title is the only parameter and is passed unchanged under
            // TimeZoneTitle. This method does not check it, so a null or blank title still reaches
            // addParameter.
            setNotificationTimeZone.addParameter("TimeZoneTitle", notificationTimeZone);
            return setNotificationTimeZone;
        }

        /**
         * Builds the call that marks one to-do change as viewed, identified by the ChangeID and
         * ChangeDAT strings the caller supplies. It uses suffix _2017, so it sits under a
         * different base path from the time-zone and notification calls that use _2018.
         */
        @Override
        public IWebService<DeleteTaskResponse> putViewedToDoChange(PatientContext context, String ChangeID, String ChangeDAT){
            WebService<DeleteTaskResponse> markToDoChangeViewed = new WebService<>();
            Uri.Builder markToDoChangeViewedurl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // Each builder hard-codes its own suffix. The endpoint segment is appended after it,
            // so moving one endpoint to another suffix means editing only this literal.
            baseUrl += "_2017";

            markToDoChangeViewedurl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                markToDoChangeViewedurl.appendEncodedPath(patient.getPatientIndex() + "/putviewedtodochange");
            }

            markToDoChangeViewed.setUrl(markToDoChangeViewedurl.build().toString());
            markToDoChangeViewed.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            markToDoChangeViewed.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            markToDoChangeViewed.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            markToDoChangeViewed.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            markToDoChangeViewed.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            markToDoChangeViewed.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            // Neither identifier is checked or trimmed here; null or blank values go straight to
            // addParameter under the capitalized keys shown.
            markToDoChangeViewed.addParameter("ChangeID", ChangeID);
            markToDoChangeViewed.addParameter("ChangeDAT", ChangeDAT);
            return markToDoChangeViewed;
        }

        /**
         * Creates the web service call towards the web service @"puttaskstatus"
         */
        @Override
        public IWebService<DeleteTaskResponse> putTaskStatus(PatientContext context, String ID, String instant, int status, int educationPointStatus) {
            // Builds the call that sends a status for a task identified by an ID string and an
            // instant string. Two integer codes go with it: the task status and the education
            // point status.
            WebService<DeleteTaskResponse> setTaskStatus = new WebService<>();
            Uri.Builder setTaskStatusUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // This call uses suffix _2017, like getToDos and getToDoChanges, so these three
            // endpoints share one base path.
            baseUrl += "_2017";

            setTaskStatusUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                // The endpoint segment is lowercase puttaskstatus. Segments are used exactly as
                // written, so their capitalization becomes part of the URL.
                setTaskStatusUrl.appendEncodedPath(patient.getPatientIndex() + "/puttaskstatus");
            }

            setTaskStatus.setUrl(setTaskStatusUrl.build().toString());
            setTaskStatus.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            setTaskStatus.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            setTaskStatus.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            setTaskStatus.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            setTaskStatus.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            setTaskStatus.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            // The caller's ID and instant strings are sent under the keys TaskID and TaskInstant.
            // Neither is parsed here, so their format is whatever the caller produced.
            setTaskStatus.addParameter("TaskID", ID);
            setTaskStatus.addParameter("TaskInstant", instant);
            // Both integers are added as ints with no range check, so zero, negative or unknown
            // codes pass through unchanged.
            setTaskStatus.addParameter("Status", status);
            setTaskStatus.addParameter("EducationPointStatus", educationPointStatus);

            return setTaskStatus;
        }

        /**
         * Creates the web service call towards the web service @"GetToDos"
         */
        @Override
        public IWebService<ToDoEventList> getToDos(PatientContext context, List<String> toDoEventTypes){
            WebService<ToDoEventList> getToDos = new WebService<>();

            Uri.Builder getTodosUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // Suffix _2017 places this call beside puttaskstatus and gettodochanges under the same
            // base.
            baseUrl += "_2017";

            getTodosUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                getTodosUrl.appendEncodedPath(patient.getPatientIndex() + "/gettodos");
            }

            getToDos.setUrl(getTodosUrl.build().toString());
            getToDos.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            getToDos.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            getToDos.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            getToDos.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            getToDos.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            getToDos.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ToDoEventList.class, context));
            getToDos.addParameter("ToDoEventTypes", toDoEventTypes);
            return getToDos;
        }

        /**
         * Creates the web service call towards the web service @"gettodochanges"
         */
        @Override
        public IWebService<ToDoChanges> getToDoChanges(PatientContext context, int changeCount, int timeRange){
            WebService<ToDoChanges> getToDoChanges = new WebService<>();
            Uri.Builder getToDoChangesUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2017";

            getToDoChangesUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                getToDoChangesUrl.appendEncodedPath(patient.getPatientIndex() + "/gettodochanges");
            }

            getToDoChanges.setUrl(getToDoChangesUrl.build().toString());
            getToDoChanges.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            getToDoChanges.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            getToDoChanges.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            getToDoChanges.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            getToDoChanges.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            getToDoChanges.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ToDoChanges.class, context));

            // changeCount and timeRange are sent as ints with no checks, so a zero or negative
            // value reaches the request exactly as given.
            getToDoChanges.addParameter("ChangeCount", changeCount);
            getToDoChanges.addParameter("TimeRange", timeRange);
            return getToDoChanges;
        }

        /**
         * Builds the call for personalized groups under suffix _2017. This is one of the two
         * builders in this class that use RequestFormat.Get instead of JSON, and it attaches no
         * parameters.
         */
        @Override
        public IWebService<PersonalizedGroups> getPersonalizedGroups(PatientContext context){
            WebService<PersonalizedGroups> getpersonalizedGroups = new WebService<>();

            Uri.Builder getpersonalizedGroupsUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2017";

            getpersonalizedGroupsUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                getpersonalizedGroupsUrl.appendEncodedPath(patient.getPatientIndex() + "/getpersonalizedgroups");
            }

            getpersonalizedGroups.setUrl(getpersonalizedGroupsUrl.build().toString());
            getpersonalizedGroups.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            getpersonalizedGroups.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            getpersonalizedGroups.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            getpersonalizedGroups.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            // The Get request format is chosen here, whereas gettimezonelist and
            // getnotificationsettings use JSON with no parameters either. Copy the format from the
            // matching builder when adding a new endpoint.
            getpersonalizedGroups.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
            getpersonalizedGroups.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PersonalizedGroups.class, context));

            return getpersonalizedGroups;
        }

        /**
         * Builds the call that reads notification settings under suffix _2018. It uses the JSON
         * request format with no parameters and decodes the reply into
         * NotificationSettingsResponse.
         */
        @Override
        public IWebService<NotificationSettingsResponse> getNotificationSettings(PatientContext context) {
            WebService<NotificationSettingsResponse> getNotificationSettings = new WebService<>();
            Uri.Builder getNotificationSettingsUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2018";

            getNotificationSettingsUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                // The segment is lowercase getnotificationsettings, which is distinct from the
                // putnotificationsettings segment used for writing settings.
                getNotificationSettingsUrl.appendEncodedPath(patient.getPatientIndex() + "/getnotificationsettings");
            }

            getNotificationSettings.setUrl(getNotificationSettingsUrl.build().toString());
            getNotificationSettings.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            getNotificationSettings.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            getNotificationSettings.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            getNotificationSettings.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            getNotificationSettings.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            getNotificationSettings.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, NotificationSettingsResponse.class, context));
            return getNotificationSettings;
        }

        /**
         * Builds the call for progress data under suffix _2019. The reply is decoded into
         * ProgressData, and the request carries a day count and a date string from the client.
         */
        @Override
        public IWebService<ProgressData> getProgressData(PatientContext context, int days, String clientDate){
            WebService<ProgressData> getProgressData = new WebService<>();

            Uri.Builder getProgressDataUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2019";

            getProgressDataUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                // The segment is written in mixed case, GetProgressData, and appendEncodedPath
                // keeps it exactly, so its capitalization is part of the URL.
                getProgressDataUrl.appendEncodedPath(patient.getPatientIndex() + "/GetProgressData");
            }

            getProgressData.setUrl(getProgressDataUrl.build().toString());
            getProgressData.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            getProgressData.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            getProgressData.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            getProgressData.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            getProgressData.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            getProgressData.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProgressData.class, context));
            // days is added as an int with no range check, and clientDate is forwarded as a string
            // without parsing. The date format is therefore whatever the caller built.
            getProgressData.addParameter("Days", days);
            getProgressData.addParameter("ClientDate", clientDate);
            return getProgressData;
        }

        /**
         * Builds the call that stores one boolean alert preference under suffix _2018, at the
         * puttimezonealertsetting segment. The reply is decoded into DeleteTaskResponse.
         */
        @Override
        public IWebService<DeleteTaskResponse> putTimeZoneAlertSetting(PatientContext context, boolean alertWhenTimeZoneDiffers){
            WebService<DeleteTaskResponse> putTimeZoneAlertSetting = new WebService<>();
            Uri.Builder putTimeZoneAlertSettingUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2018";

            putTimeZoneAlertSettingUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                putTimeZoneAlertSettingUrl.appendEncodedPath(patient.getPatientIndex() + "/puttimezonealertsetting");
            }

            putTimeZoneAlertSetting.setUrl(putTimeZoneAlertSettingUrl.build().toString());
            putTimeZoneAlertSetting.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            putTimeZoneAlertSetting.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            putTimeZoneAlertSetting.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            putTimeZoneAlertSetting.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            putTimeZoneAlertSetting.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            putTimeZoneAlertSetting.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            // The flag is added as a boolean value under AlertWhenTimeZoneDiffers, not converted
            // to a string here.
            putTimeZoneAlertSetting.addParameter("AlertWhenTimeZoneDiffers", alertWhenTimeZoneDiffers);
            return putTimeZoneAlertSetting;
        }

        /**
         * Builds the call that sets a time for one personalized group under suffix _2017. It sends
         * the group ID and a time value and decodes the reply into DeleteTaskResponse.
         */
        @Override
        public IWebService<DeleteTaskResponse> putPersonalizedTime(PatientContext context, String groupId, String timeInSeconds){
            WebService<DeleteTaskResponse> putPersonalizedTime = new WebService<>();
            Uri.Builder putPersonalizedTimeUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2017";

            putPersonalizedTimeUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                putPersonalizedTimeUrl.appendEncodedPath(patient.getPatientIndex() + "/putpersonalizedtime");
            }

            putPersonalizedTime.setUrl(putPersonalizedTimeUrl.build().toString());
            putPersonalizedTime.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            putPersonalizedTime.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            putPersonalizedTime.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            putPersonalizedTime.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            putPersonalizedTime.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            putPersonalizedTime.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            putPersonalizedTime.addParameter("GroupID", groupId);
            // The time arrives as a String and is forwarded under PersonalizedTimeInSeconds
            // without parsing. A non-numeric or negative value is therefore not caught by this
            // method.
            putPersonalizedTime.addParameter("PersonalizedTimeInSeconds", timeInSeconds);
            return putPersonalizedTime;
        }

        /**
         * Creates the web service call towards the web service @"putnotificationsettings"
         */
        @Override
        public IWebService<DeleteTaskResponse> putNotificationSettings(PatientContext context, boolean receiveTaskReminders, boolean useDailyDigest, String dailyDigestTimeUTC, NotificationSettings setting){
            // Builds the call that writes notification preferences under suffix _2018, at the
            // putnotificationsettings segment. Like most write calls here, it decodes the reply
            // into DeleteTaskResponse.
            WebService<DeleteTaskResponse> getToDoLineItem = new WebService<>();
            Uri.Builder getToDoLineItemurl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2018";

            getToDoLineItemurl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                // The lowercase segment putnotificationsettings is different from the
                // getnotificationsettings segment used for reading, though both sit under the same
                // suffixed base.
                getToDoLineItemurl.appendEncodedPath(patient.getPatientIndex() + "/putnotificationsettings");
            }

            getToDoLineItem.setUrl(getToDoLineItemurl.build().toString());
            getToDoLineItem.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            getToDoLineItem.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            getToDoLineItem.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            getToDoLineItem.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            getToDoLineItem.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            getToDoLineItem.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            // Four parameters go out together: two flags, the digest time string, and the
            // NotificationSettings object under the key "Setting".
            getToDoLineItem.addParameter("ReceiveTaskReminders", receiveTaskReminders);
            getToDoLineItem.addParameter("UseDailyDigest", useDailyDigest);
            // The digest time string is forwarded without parsing, so any conversion to the
            // expected form must happen in the caller.
            getToDoLineItem.addParameter("DailyDigestTimeUTC", dailyDigestTimeUTC);
            // The settings object is handed over whole as one parameter, not split into separate
            // keys in this method. A null setting is not rejected here.
            getToDoLineItem.addParameter("Setting", setting);
            return getToDoLineItem;
        }

        /**
         * Builds the call that lists patient-created tasks under suffix _2019. This is the second
         * builder in this class that uses the Get request format with no parameters, and it
         * decodes the reply into PatientCreatedTasks.
         */
        @Override
        public IWebService<PatientCreatedTasks> getPatientCreatedTasks(PatientContext context){
            WebService<PatientCreatedTasks> getPatientCreatedTasks = new WebService<>();

            Uri.Builder getPatientCreatedTasksUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2019";

            getPatientCreatedTasksUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                // The segment is camel-case getPatientCreatedTasks and is appended exactly as
                // written, so its capitalization is part of the URL.
                getPatientCreatedTasksUrl.appendEncodedPath(patient.getPatientIndex() + "/getPatientCreatedTasks");
            }

            getPatientCreatedTasks.setUrl(getPatientCreatedTasksUrl.build().toString());
            getPatientCreatedTasks.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            getPatientCreatedTasks.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            getPatientCreatedTasks.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            getPatientCreatedTasks.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            getPatientCreatedTasks.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
            getPatientCreatedTasks.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PatientCreatedTasks.class, context));
            return getPatientCreatedTasks;
        }

        /**
         * Sends a batch of task updates under suffix _2018. Unlike the other write calls, it
         * decodes the reply into TaskInstanceList rather than DeleteTaskResponse, so the caller
         * gets task instances back.
         */
        @Override
        public IWebService<TaskInstanceList> putTaskInstances(PatientContext context, List<TaskUpdateResponse> taskInstances){
            WebService<TaskInstanceList> updateTaskInstances = new WebService<>();
            Uri.Builder updateTaskInstancesUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2018";

            updateTaskInstancesUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                updateTaskInstancesUrl.appendEncodedPath(patient.getPatientIndex() + "/puttaskinstances");
            }

            updateTaskInstances.setUrl(updateTaskInstancesUrl.build().toString());
            updateTaskInstances.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            updateTaskInstances.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            updateTaskInstances.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            updateTaskInstances.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            updateTaskInstances.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            updateTaskInstances.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TaskInstanceList.class, context));

            // The whole list goes under the single key TaskInstances. Its elements are
            // TaskUpdateResponse objects, and the list is not checked for null or emptiness here.
            updateTaskInstances.addParameter("TaskInstances", taskInstances);
            return updateTaskInstances;
        }

        /**
         * Sends a batch under suffix _2018 to the logtaskinstances segment and decodes the reply
         * into DeleteTaskResponse. It uses the same TaskInstances key as putTaskInstances, but its
         * elements are TaskActionRequest objects.
         */
        @Override
        public IWebService<DeleteTaskResponse> logTaskInstances(PatientContext context, List<TaskActionRequest> taskInstances){
            WebService<DeleteTaskResponse> updateTaskInstances = new WebService<>();
            Uri.Builder updateTaskInstancesUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2018";

            updateTaskInstancesUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                updateTaskInstancesUrl.appendEncodedPath(patient.getPatientIndex() + "/logtaskinstances");
            }

            updateTaskInstances.setUrl(updateTaskInstancesUrl.build().toString());
            updateTaskInstances.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            updateTaskInstances.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            updateTaskInstances.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            updateTaskInstances.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            updateTaskInstances.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            updateTaskInstances.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            // Only the endpoint segment and the element type tell this request apart from
            // putTaskInstances, since both use the TaskInstances key.
            updateTaskInstances.addParameter("TaskInstances", taskInstances);
            return updateTaskInstances;
        }

        /**
         * Builds the discontinue call for one patient-created task under suffix _2019. The task
         * object is sent under the key Task, and the reply is decoded into DeleteTaskResponse.
         */
        @Override
        public IWebService<DeleteTaskResponse> discontinuePatientCreatedTask(PatientContext context, PatientCreatedTask task){
            WebService<DeleteTaskResponse> discontinuePatientCreatedTask = new WebService<>();
            Uri.Builder discontinuePatientCreatedTaskUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2019";

            discontinuePatientCreatedTaskUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                discontinuePatientCreatedTaskUrl.appendEncodedPath(patient.getPatientIndex() + "/discontinuePatientCreatedTask");
            }

            discontinuePatientCreatedTask.setUrl(discontinuePatientCreatedTaskUrl.build().toString());
            discontinuePatientCreatedTask.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            discontinuePatientCreatedTask.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            discontinuePatientCreatedTask.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            discontinuePatientCreatedTask.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            discontinuePatientCreatedTask.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            discontinuePatientCreatedTask.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            // The task is passed as one object, and nothing in this method checks it for null or
            // inspects its fields.
            discontinuePatientCreatedTask.addParameter("Task", task);
            return discontinuePatientCreatedTask;
        }

        /**
         * Builds the submit call for one patient-created task. It uses the same suffix, key,
         * payload type and response class as discontinuePatientCreatedTask and differs only in the
         * endpoint segment.
         */
        @Override
        public IWebService<DeleteTaskResponse> submitPatientCreatedTask(PatientContext context, PatientCreatedTask task){
            WebService<DeleteTaskResponse> submitPatientCreatedTask = new WebService<>();
            Uri.Builder submitPatientCreatedTaskUrl = new Uri.Builder();
            String baseUrl = context != null && context.getPatient() != null
                    ? context.getPatient().getWebServiceUrl(UrlType.Interconnect)
                    : null;
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            baseUrl += "_2019";

            submitPatientCreatedTaskUrl.encodedPath(baseUrl);

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patient = (IPEPatientIndex) context.getPatient();
                // Because the payload is identical, this submitPatientCreatedTask segment alone
                // decides which action the request performs. Calling the wrong one of the two
                // methods sends the same task to the other action.
                submitPatientCreatedTaskUrl.appendEncodedPath(patient.getPatientIndex() + "/submitPatientCreatedTask");
            }

            submitPatientCreatedTask.setUrl(submitPatientCreatedTaskUrl.build().toString());
            submitPatientCreatedTask.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            submitPatientCreatedTask.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            submitPatientCreatedTask.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            submitPatientCreatedTask.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            submitPatientCreatedTask.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            submitPatientCreatedTask.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DeleteTaskResponse.class, context));

            // The task goes under the key Task, matching the discontinue call, so the same
            // PatientCreatedTask object can be passed to either method.
            submitPatientCreatedTask.addParameter("Task", task);
            return submitPatientCreatedTask;
        }
    }
}
