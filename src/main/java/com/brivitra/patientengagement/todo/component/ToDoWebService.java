package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.TaskActionRequest;
import com.brivitra.patientengagement.todo.models.TaskUpdateResponse;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

import java.util.List;

/**
 * A class which holds the web service definitions for To-Do related calls.
 */
public interface ToDoWebService {

    /**
     * Performs a call to the gettodos endpoint to obtain a list of ToDo items for the given patient.
     *
     * @param patientContext The patient's session information
     * @param toDoEventTypes A list of event type IDs to request.
     * @return A task to get a list of ToDo items for the given patient.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/gettodos")
    IWebService<ServiceResponses.ToDoEventList> getToDos(@Context PatientContext patientContext, @Parameter(name = "ToDoEventTypes") List<String> toDoEventTypes);

    /**
     * Tells the server to insert the patient's preferred time for the given medication group
     *
     * @param patientContext The current patient context
     * @param groupID The ID for the personalized group
     * @param personalizedTimeInSeconds The patient's preferred time for this group, in seconds.
     * @return A task to confirm that the time was updated.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/putpersonalizedtime")
    IWebService<ServiceResponses.DeleteTaskResponse> putPersonalizedTime(@Context PatientContext patientContext,
                                                                                              @Parameter(name = "GroupID") String groupID,
                                                                                              @Parameter(name = "PersonalizedTimeInSeconds") String personalizedTimeInSeconds);


    /**
     * Retrieves all the medication groups and their prospective answers for the current user
     *
     * @param patientContext The current patient context
     * @return A task that retrieves the patient's personalized groups.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, requestFormat = RequestFormat.Get, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/getpersonalizedgroups")
    IWebService<ServiceResponses.PersonalizedGroups> getPersonalizedGroups(@Context PatientContext patientContext);

    /**
     * Gets the recent changes for the patient's care
     *
     * @param patientContext The current patient context.
     * @param maxBox The number of changes to request
     * @param timeRange The time range to request changes for
     * @return A task to get a list of changes for the given patient.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/gettodochanges")
    IWebService<ServiceResponses.ToDoChanges> getToDoChanges(@Context PatientContext patientContext, @Parameter(name = "ChangeCount") int maxBox, @Parameter(name = "TimeRange") int timeRange);

    /**
     * Tells the server that the user has viewed this change.
     *
     * @param patientContext The patient's session information
     * @param changeId The ID of the viewed change.
     * @param changeDat The time of this change.
     * @return A task to confirm that the status was updated.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/putviewedtodochange")
    IWebService<ServiceResponses.DeleteTaskResponse> putViewedToDoChange(@Context PatientContext patientContext, @Parameter(name = "ChangeID") String changeId, @Parameter(name = "ChangeDAT") String changeDat);

    /**
     * Tells the server to update the given task status.
     *
     * @param patientContext The current patient context.
     * @param taskId The ToDo ID of the task to update.
     * @param formattedInstant The ToDoInstant value of the task.
     * @param status Integer value corresponding to the type of task status
     * @param educationPtStatus Task status associated with education points
     * @return A task to confirm that the status was updated
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/puttaskstatus")
    IWebService<ServiceResponses.DeleteTaskResponse> putTaskStatus(@Context PatientContext patientContext, @Parameter(name = "TaskID") String taskId, @Parameter(name = "TaskInstant") String formattedInstant, @Parameter(name = "Status") int status,  @Parameter(name = "EducationPointStatus") int educationPtStatus);

    /**
     * Tells the server to update the task's reminder settings
     *
     * @param patientContext The patient's session information
     * @param receiveTaskReminders Whether the patient receives task reminders
     * @param useDailyDigest Whether the patient receives a daily digest notification
     * @param dailyDigestTimeUTC The UTC time that the user would like to receive daily digest notifications
     * @param settingToChange Value corresponding to the type of notification we want to alter
     * @return A task to confirm that the settings were updated
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/putnotificationsettings")
    IWebService<ServiceResponses.DeleteTaskResponse> putNotificationSettings(@Context PatientContext patientContext,
                                                                             @Parameter(name = "ReceiveTaskReminders") boolean receiveTaskReminders,
                                                                             @Parameter(name = "UseDailyDigest") boolean useDailyDigest,
                                                                             @Parameter(name = "DailyDigestTimeUTC") String dailyDigestTimeUTC,
                                                                             @Parameter(name = "Setting") NotificationSettings settingToChange);

    /**
     * Tells the server to turn time zone alerting on or off
     *
     * @param patientContext The patient's session information
     * @param alertWhenTimeZoneDiffers True to have the user receive time zone change alerting, False to not.
     * @return A task to confirm that the setting was updated
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/puttimezonealertsetting")
    IWebService<ServiceResponses.DeleteTaskResponse> putTimeZoneAlertSetting(@Context PatientContext patientContext, @Parameter(name = "AlertWhenTimeZoneDiffers") boolean alertWhenTimeZoneDiffers);

    /**
     * Sends the given task instances to the server
     *
     * @param patientContext The patient's session information
     * @param tasksList The task instances to send
     * @return A task to get the resulting list of task instances
     */

    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/puttaskinstances")
    IWebService<ServiceResponses.TaskInstanceList> putTaskInstances(@Context PatientContext patientContext, @Parameter(name = "TaskInstances") List<TaskUpdateResponse> tasksList);

    /**
     * Tells the server what time zone to set as the patient's
     *
     * @param patientContext The patient's session information
     * @param timeZoneTitle The title listed attached to the time zone that the user wishes to use for their task notifications
     * @return A task to confirm that the setting was updated
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/putnotificationtimezonesetting")
    IWebService<ServiceResponses.DeleteTaskResponse> putTimeZoneSetting(@Context PatientContext patientContext, @Parameter(name = "TimeZoneTitle") String timeZoneTitle);

    /**
     * Gets the list of time zones that the patient may pick for their task reminders
     *
     * @param patientContext The patient's session information
     * @return A task to get a list of time zones.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/gettimezonelist")
    IWebService<ServiceResponses.TimeZoneList> getTimeZoneList(@Context PatientContext patientContext);

    /**
     * Gets the patient's personalized notification settings
     *
     * @param patientContext The current patient context
     * @return A task to get the patient's notification settings.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/getnotificationsettings")
    IWebService<ServiceResponses.NotificationSettingsResponse> getNotificationSettings(@Context PatientContext patientContext);

    /**
     * Logs a list of task instances
     *
     * @param patientContext The current PatientContext
     * @param taskInstancesToLog List of task instances to log
     * @return A task to log the given task instances.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/logtaskinstances")
    IWebService<ServiceResponses.DeleteTaskResponse> logTaskInstances(@Context PatientContext patientContext, @Parameter(name = "TaskInstances") List<TaskActionRequest> taskInstancesToLog);

    /**
     * Gets the progress data
     *
     * @param patientContext The current PatientContext
     * @param days Number of days of data to retrieve
     * @param clientDate The current date of the user's client
     * @return - A task to get the progress data
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/GetProgressData")
    IWebService<ServiceResponses.ProgressData> getProgressData(@Context PatientContext patientContext, @Parameter(name = "Days") int days, @Parameter(name = "ClientDate") String clientDate);

    /**
     * Gets a list of tasks created by the patient
     *
     * @param patientContext The current PatientContext
     * @return A task to get any patient created tasks.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, requestFormat = RequestFormat.Get, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/getPatientCreatedTasks")
    IWebService<ServiceResponses.PatientCreatedTasks> getPatientCreatedTasks(@Context PatientContext patientContext);

    /**
     * Creates a new patient task
     *
     * @param patientContext The current PatientContext
     * @param task The patient task info
     * @return A task to create a new patient task.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/submitPatientCreatedTask")
    IWebService<ServiceResponses.DeleteTaskResponse> submitPatientCreatedTask(@Context PatientContext patientContext, @Parameter(name = "Task") PatientCreatedTask task);

    /**
     * Discontinues the patient task meeting the given criteria
     *
     * @param patientContext The current PatientContext
     * @param task The task meeting the criteria
     * @return A task to discontinue a patient task.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/discontinuePatientCreatedTask")
    IWebService<ServiceResponses.DeleteTaskResponse> discontinuePatientCreatedTask(@Context PatientContext patientContext, @Parameter(name = "Task") PatientCreatedTask task);

}
