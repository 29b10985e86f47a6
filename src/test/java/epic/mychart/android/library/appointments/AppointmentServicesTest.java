/*
 * Calls AppointmentRequests directly against the test portal server, one request per test. Each
 * test logs in with feature names and a 2017-feature value, then scripts the reply for a path. It
 * issues the request with an anonymous callback that stores the outcome, or an error string, in an
 * AtomicReference or a list, and waits until that holder is filled. It then checks the parsed
 * result together with the method path and body that server.requests and server.bodies recorded in
 * order. A fresh server is made before each test and stopped after it.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The appointment jobs' requests against a portal server on 127.0.0.1, as the appointment screens
 * send them: the list (job 40), details (41), confirm (44), wait list (50), Fast Pass offers (51),
 * the visit guide (52) and the after-visit summary (55).
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentServicesTest {

    /** Available2017Features with H2G_ENABLED (0x20): the 2017 visit requests. */
    private static final String H2G = "<Available2017Features>32</Available2017Features>";

    /**
     * Recreated for each test, so requests and bodies start empty and get(0) is always the test's
     * own first call.
     */
    private PortalStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new PortalStandIn();
    }

    @After
    public void tearDown() {
        // Stopped after every test so that no server outlives the test that made it.
        server.stop();
    }

    @Test
    public void upcomingAndPastListsLoadFromTheVisitRequests() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, H2G);
        server.reply("/Visits/FutureAppointments", "<GetFutureAppointmentsResponse><Appointments>"
                + "<Appointment><CSN>100</CSN><Date>2030-05-01T09:30:00</Date></Appointment>"
                + "</Appointments></GetFutureAppointmentsResponse>");
        // Results pass through an AtomicReference so the waiting test sees what the callback
        // stored. A success stores the response and an error stores a string, which the instanceof
        // check below tells apart while putting the error text in the failure message.
        final AtomicReference<Object> future = new AtomicReference<>();
        AppointmentRequests.loadFutureAppointments(new AppointmentRequests.FutureAppointmentsCallback() {
            @Override
            public void onFutureAppointmentsLoaded(@NonNull AppointmentListResponse response, @NonNull List<OrganizationInfo> orgs) {
                future.set(response);
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                future.set("error " + error);
            }
        });
        PortalStandIn.waitFor(() -> future.get() != null);

        assertTrue(String.valueOf(future.get()), future.get() instanceof AppointmentListResponse);
        assertEquals("100", ((AppointmentListResponse) future.get()).getAppointments().get(0).getContactSerialNumber());
        // With the 0x20 feature value, the list goes to the MobileServices_2017 visit path with
        // POST.
        assertEquals("POST /MyChart/MobileServices_2017/0/Visits/FutureAppointments", server.requests.get(0));

        // HasMore true in this reply must arrive as hasMoreItems in the callback.
        server.reply("/Visits/PastAppointments", "<GetPastAppointmentsResponse><Appointments>"
                + "<Appointment><CSN>90</CSN><DAT>D90</DAT><Date>2020-05-01T09:30:00</Date></Appointment>"
                + "</Appointments><HasMore>true</HasMore></GetPastAppointmentsResponse>");
        final AtomicReference<Object> past = new AtomicReference<>();
        final AtomicReference<Boolean> more = new AtomicReference<>();
        AppointmentRequests.loadPastAppointments(null, new AppointmentRequests.PastAppointmentsCallback() {
            @Override
            public void onPastAppointmentsLoaded(@NonNull List<Appointment> appointments, @NonNull List<IncrementalLoadingTracker> trackers,
                                                 @NonNull List<OrganizationInfo> orgs, boolean hasMoreItems) {
                more.set(hasMoreItems);
                past.set(appointments);
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                past.set("error " + error);
            }
        });
        PortalStandIn.waitFor(() -> past.get() != null);

        assertTrue(String.valueOf(past.get()), past.get() instanceof List);
        assertEquals("90", ((List<?>) past.get()).isEmpty() ? null : ((Appointment) ((List<?>) past.get()).get(0)).getContactSerialNumber());
        assertTrue("the list offers to load more", more.get());
    }

    @Test
    public void aFailedListRequestReachesTheScreenAsAnError() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, H2G);
        // The path is answered with HTTP status 500, which must end in onError carrying a
        // ServiceResponse.
        server.fail("/Visits/FutureAppointments", 500);
        final AtomicReference<Object> answer = new AtomicReference<>();
        AppointmentRequests.loadFutureAppointments(new AppointmentRequests.FutureAppointmentsCallback() {
            @Override
            public void onFutureAppointmentsLoaded(@NonNull AppointmentListResponse response, @NonNull List<OrganizationInfo> orgs) {
                answer.set("loaded");
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                // A null error is stored as a string, so that case also fails the instanceof check
                // instead of leaving the holder empty until the wait gives up.
                answer.set(error == null ? "null error" : error);
            }
        });
        PortalStandIn.waitFor(() -> answer.get() != null);

        assertTrue(String.valueOf(answer.get()), answer.get() instanceof ServiceResponse);
    }

    @Test
    public void detailsOfAnUpcomingAppointmentAreAskedByCsn() throws Exception {
        server.login(new String[]{"APPTDETAILS"}, H2G);
        server.reply("/Visits/FutureAppointmentDetails", "<GetFutureAppointmentDetailsResponse><Appointment>"
                + "<CSN>100</CSN><DAT>D100</DAT><Date>2030-05-01T09:30:00</Date><PatientInstruction>Fast</PatientInstruction>"
                + "</Appointment></GetFutureAppointmentDetailsResponse>");
        final AtomicReference<Object> answer = new AtomicReference<>();
        // Besides CSN 100, a false flag and an OrganizationInfo(false) are passed; the request
        // body must identify the visit by that CSN.
        AppointmentRequests.loadAppointmentDetails("100", false, new OrganizationInfo(false), new AppointmentRequests.AppointmentCallback() {
            @Override
            public void onAppointmentLoaded(@NonNull Appointment appt) {
                answer.set(appt);
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                answer.set("error " + error);
            }
        });
        PortalStandIn.waitFor(() -> answer.get() != null);

        assertTrue(String.valueOf(answer.get()), answer.get() instanceof Appointment);
        Appointment appointment = (Appointment) answer.get();
        assertEquals("100", appointment.getContactSerialNumber());
        assertEquals("D100", appointment.getDateText());
        assertEquals("POST /MyChart/MobileServices_2017/0/Visits/FutureAppointmentDetails", server.requests.get(0));
        assertTrue(server.bodies.get(0), server.bodies.get(0).contains("<CSN>100</CSN>"));
    }

    @Test
    public void confirmingSendsTheAppointmentsDat() throws Exception {
        // Logged in with no 2017 features. The confirm request puts the appointment's DAT in its
        // path, /confirmAppointment/D100.
        server.login(new String[]{"APPTCONFIRM"}, "");
        server.reply("/confirmAppointment/D100", "<ConfirmAppointmentResponse><Success>true</Success></ConfirmAppointmentResponse>");
        // Only CSN and DAT are parsed into the appointment to confirm.
        Appointment appointment = XmlUtils.parse("<Appointment><CSN>100</CSN><DAT>D100</DAT></Appointment>", "Appointment", Appointment.class);
        final AtomicReference<Object> answer = new AtomicReference<>();
        AppointmentRequests.confirmAppointment(appointment, new AppointmentRequests.ResultCallback2() {
            @Override
            public void onSuccess() {
                answer.set("confirmed");
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                answer.set("error " + error);
            }
        });
        PortalStandIn.waitFor(() -> answer.get() != null);

        assertEquals("confirmed", answer.get());
        assertTrue(server.requests.toString(), server.requests.get(0).endsWith("/confirmAppointment/D100"));
    }

    @Test
    public void joiningTheWaitListReportsTheServersAnswer() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, "");
        Appointment appointment = XmlUtils.parse("<Appointment><CSN>100</CSN></Appointment>", "Appointment", Appointment.class);
        // A list keeps outcomes in order, so two calls on the same callback can be told apart by
        // index.
        final List<String> outcomes = new ArrayList<>();
        AppointmentRequests.WaitListCallback callback = new AppointmentRequests.WaitListCallback() {
            @Override
            public void onAdded() {
                outcomes.add("added");
            }

            @Override
            public void onAddError(@Nullable ServiceResponse error) {
                outcomes.add("add error");
            }

            @Override
            public void onRemoved() {
                outcomes.add("removed");
            }

            @Override
            public void onRemoveError(@Nullable ServiceResponse error) {
                outcomes.add("remove error");
            }
        };

        // With no 2017 value, the request uses the MobileServices_2014 path; ADD is sent as
        // AddRemove 1 and REMOVE as 2.
        server.reply("/Visits/AddAppointmentToWaitList", "<AddAppointmentToWaitListResponse><Success>true</Success></AddAppointmentToWaitListResponse>");
        AppointmentRequests.updateWaitList(appointment, AppointmentRequests.WaitListAction.ADD, callback);
        PortalStandIn.waitFor(() -> outcomes.size() == 1);
        assertEquals("POST /MyChart/MobileServices_2014/0/Visits/AddAppointmentToWaitList", server.requests.get(0));
        assertTrue(server.bodies.get(0), server.bodies.get(0).contains("<AddRemove>1</AddRemove>"));

        // A reply that says no is a failure of the action asked for.
        server.reply("/Visits/AddAppointmentToWaitList", "<AddAppointmentToWaitListResponse><Success>false</Success></AddAppointmentToWaitListResponse>");
        // REMOVE uses the same AddAppointmentToWaitList path, so the scripted Success false
        // answers it and must end in onRemoveError, not onRemoved.
        AppointmentRequests.updateWaitList(appointment, AppointmentRequests.WaitListAction.REMOVE, callback);
        PortalStandIn.waitFor(() -> outcomes.size() == 2);

        assertEquals("added", outcomes.get(0));
        assertEquals("remove error", outcomes.get(1));
        assertTrue(server.bodies.get(1), server.bodies.get(1).contains("<AddRemove>2</AddRemove>"));
    }

    @Test
    public void acceptingAFastPassOfferSendsTheOfferAndReadsTheOutcome() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, "");
        // The entry is built by parsing a list reply, as the screens get it, so its offer is
        // linked back to it. The body must name both the offer ID O1 and the entry CSN W1.
        AppointmentListResponse list = new AppointmentListResponse();
        list.readFromXml(XmlUtils.createParser("<GetFutureAppointmentsResponse><WaitListEntries>"
                + "<WaitListEntry><CSN>W1</CSN><Offer><ID>O1</ID><Status>Active</Status>"
                + "<ExpirationDate>2030-04-02T10:00:00Z</ExpirationDate>"
                + "<Appointment><CSN>150</CSN></Appointment></Offer></WaitListEntry>"
                + "</WaitListEntries></GetFutureAppointmentsResponse>"), "GetFutureAppointmentsResponse");
        WaitListEntry entry = list.getWaitListEntries().iterator().next();
        server.reply("/Visits/RespondToOffer", "<RespondToOfferResponse><Status>Success</Status><OfferStatus>Accepted</OfferStatus>"
                + "<Appointment><CSN>150</CSN></Appointment></RespondToOfferResponse>");
        final AtomicReference<Object> answer = new AtomicReference<>();
        // true asks to accept the offer, which the body below must carry as IsAccept true.
        AppointmentRequests.respondToOffer(entry, true, new AppointmentRequests.OfferResponseCallback() {
            @Override
            public void onOfferResponse(@NonNull RespondToOfferResponse response) {
                answer.set(response);
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                answer.set("error " + error);
            }
        });
        PortalStandIn.waitFor(() -> answer.get() != null);

        assertTrue(String.valueOf(answer.get()), answer.get() instanceof RespondToOfferResponse);
        assertEquals(Offer.Status.Accepted, ((RespondToOfferResponse) answer.get()).getOfferStatus());
        assertEquals("POST /MyChart/MobileServices_2014/0/Visits/RespondToOffer", server.requests.get(0));
        String body = server.bodies.get(0);
        assertTrue(body, body.contains("<IsAccept>true</IsAccept>") && body.contains("<ID>O1</ID>")
                && body.contains("<WaitListCSN>W1</WaitListCSN>"));
    }

    @Test
    public void theVisitGuideComesAsAPdfLink() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, "");
        // server.url gives an address on the test server, so the PdfUrl can be compared exactly
        // below.
        server.reply("/visits/guide", "<GetPatientVisitGuideResponse><PdfUrl>" + server.url("guide.pdf")
                + "</PdfUrl></GetPatientVisitGuideResponse>");
        final AtomicReference<Object> answer = new AtomicReference<>();
        AppointmentRequests.loadVisitGuide(new AppointmentRequests.VisitGuideCallback() {
            @Override
            public void onVisitGuideLoaded(GetVisitGuideResponse response) {
                answer.set(response == null ? "no guide" : response);
            }

            @Override
            public void onError(ServiceResponse error) {
                answer.set("error " + error);
            }
        });
        PortalStandIn.waitFor(() -> answer.get() != null);

        assertTrue(String.valueOf(answer.get()), answer.get() instanceof GetVisitGuideResponse);
        assertEquals(server.url("guide.pdf"), ((GetVisitGuideResponse) answer.get()).getPdfUrl());
        // The guide is asked on a lower-case visits path under MobileServices_2017, even though
        // this login sends no 2017 value.
        assertTrue(server.requests.get(0), server.requests.get(0).endsWith("/MobileServices_2017/0/visits/guide"));
    }

    @Test
    public void theAfterVisitSummaryIsAskedByDatOfItsOrganization() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, H2G);
        server.reply("/Visits/PastAppointmentDetails", "<GetPastAppointmentDetailsResponse><CSN>700</CSN>"
                + "<Diagnoses><string>Bronchitis</string></Diagnoses></GetPastAppointmentDetailsResponse>");
        final AtomicReference<Object> answer = new AtomicReference<>();
        // D700 is passed directly as the DAT. The reply's CSN 700 becomes getAppointmentId, and
        // the string elements under Diagnoses become the diagnosis list.
        AppointmentRequests.loadPastAppointmentDetails("D700", new OrganizationInfo(false), new AppointmentRequests.PastAppointmentCallback() {
            @Override
            public void onPastAppointmentLoaded(PastAppointment appt) {
                answer.set(appt);
            }

            @Override
            public void onError(ServiceResponse error) {
                answer.set("error " + error);
            }
        });
        PortalStandIn.waitFor(() -> answer.get() != null);

        assertTrue(String.valueOf(answer.get()), answer.get() instanceof PastAppointment);
        assertEquals("700", ((PastAppointment) answer.get()).getAppointmentId());
        assertEquals("Bronchitis", ((PastAppointment) answer.get()).getDiagnoses().get(0));
        assertEquals("POST /MyChart/MobileServices_2017/0/Visits/PastAppointmentDetails", server.requests.get(0));
        assertTrue(server.bodies.get(0), server.bodies.get(0).contains("<DAT>D700</DAT>"));
    }
}
