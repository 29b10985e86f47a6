/*
 * Declares the remote calls for an inpatient encounter's schedule, all in the MyChartMobile
 * category with the 2018 namespace. Each call takes the EncounterContext as its context argument
 * and sends the encounter's NowEncounterCSN and NowEncounterUCI values. One call fetches the
 * schedule for a Start to End window. The other five fetch details for a single event by its
 * EventID, one per kind of event. Each returns an IWebService typed to the model the caller gets
 * back.
 */
package com.brivitra.patientengagement.happeningsoon;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
import com.brivitra.patientengagement.happeningsoon.model.AppointmentEventDetails;
import com.brivitra.patientengagement.happeningsoon.model.AppointmentEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.model.MedicationEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.model.NursingEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.model.ScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.model.SurgeryEventDetailsResponse;

import java.util.Date;

/**
 * It has all the methods related to inpatient schedule web services.
 */
public interface InpatientScheduleWebService {

    /**
     * Requests details for one event of an appointment type, chosen by EventID within the
     * encounter named by the CSN and UCI values. The path begins with a PatientIndex placeholder,
     * and the result is typed as AppointmentEventDetails, not the response wrapper the other
     * detail calls use.
     */
    @WebRequest(serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/EncounterSchedule/GetInpatientAppointmentEventDetails", myChartNamespace = MyChartNamespace.Namespace_2018)
    IWebService<AppointmentEventDetails> getInpatientAppointmentEventDetails(@Context EncounterContext context,
                @Parameter(name = "NowEncounterCSN") String csn, @Parameter(name = "NowEncounterUCI") String uci,
                @Parameter(name = "EventID") String eventId);

    /**
     * Requests the encounter's schedule between the Start and End dates, sent as Date values, and
     * yields a ScheduleResponse.
     */
    @WebRequest(serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/EncounterSchedule/GetInpatientSchedule", myChartNamespace = MyChartNamespace.Namespace_2018)
    IWebService<ScheduleResponse> getInpatientSchedule(@Context EncounterContext context,
                @Parameter(name = "NowEncounterCSN") String csn, @Parameter(name = "NowEncounterUCI") String uci,
                @Parameter(name = "Start") Date start, @Parameter(name = "End") Date end);

    /**
     * Requests the details of one medication administration event, chosen by its EventID.
     */
    @WebRequest(serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/EncounterSchedule/GetInpatientMedAdminEventDetails", myChartNamespace = MyChartNamespace.Namespace_2018)
    IWebService<MedicationEventDetailsResponse> getInpatientMedAdminEventDetails (@Context EncounterContext context,
                @Parameter(name = "NowEncounterCSN") String csn, @Parameter(name = "NowEncounterUCI") String uci,
                @Parameter(name = "EventID") String eventId);

    /**
     * Requests one surgery event's details by EventID. The declared result type is
     * NursingEventDetailsResponse, so callers receive that model.
     */
    @WebRequest(serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/EncounterSchedule/GetInpatientSurgeryEventDetails", myChartNamespace = MyChartNamespace.Namespace_2018)
    IWebService<NursingEventDetailsResponse> getInpatientSurgeryEventDetails(@Context EncounterContext context,
                @Parameter(name = "NowEncounterCSN") String csn, @Parameter(name = "NowEncounterUCI") String uci,
                @Parameter(name = "EventID") String eventId);

    /**
     * Requests one task event's details by EventID. The declared result type is
     * SurgeryEventDetailsResponse, so callers receive that model.
     */
    @WebRequest(serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/EncounterSchedule/GetInpatientTaskEventDetails", myChartNamespace = MyChartNamespace.Namespace_2018)
    IWebService<SurgeryEventDetailsResponse> getInpatientTaskEventDetails(@Context EncounterContext context,
                @Parameter(name = "NowEncounterCSN") String csn, @Parameter(name = "NowEncounterUCI") String uci,
                @Parameter(name = "EventID") String eventId);

    /**
     * Requests one user event's details by EventID and yields an AppointmentEventDetailsResponse.
     */
    @WebRequest(serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/EncounterSchedule/GetInpatientUserEventDetails", myChartNamespace = MyChartNamespace.Namespace_2018)
    IWebService<AppointmentEventDetailsResponse> getInpatientUserEventDetails(@Context EncounterContext context,
                @Parameter(name = "NowEncounterCSN") String csn, @Parameter(name = "NowEncounterUCI") String uci,
                @Parameter(name = "EventID") String eventId);
}
