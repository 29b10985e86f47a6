package com.brivitra.patientengagement.education.book;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationWebServiceFactory;
import com.brivitra.patientengagement.education.b.ReadStatus;
import com.brivitra.patientengagement.education.d.EducationElement;
import com.brivitra.patientengagement.education.d.KeyStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages sending the read status of education items to the server.
 */
class StatusSyncer {

    /**
     * Each map goes from element key to status code. Pending holds statuses not yet sent,
     * in-flight holds those in the current request, and submitted holds those the server accepted.
     * A key can be both pending and in flight when a different status is recorded mid-request.
     */
    private Map<String, String> pendingStatuses = new HashMap<>();
    private Map<String, String> inFlightStatuses = new HashMap<>();
    private Map<String, String> submittedStatuses = new HashMap<>();

    private Timer timer;
    private TimerTask pendingTask;
    private final EncounterContext encounterContext;

    StatusSyncer(@NonNull EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
        timer = new Timer();
    }

    /**
     * Any timer task is cancelled first, so a flush replaces a waiting one. Only one request runs
     * at a time. While one is in flight, a retry flush just re-arms the timer, and the timer calls
     * back with retry false, so at most one more attempt follows.
     */
    private synchronized void scheduleFlush(final boolean retry) {
        cancelScheduled();

        if (!inFlightStatuses.isEmpty()) {
            // if there is already a status update "in flight", just schedule a retry (once)
            if(retry) {
                scheduleRetry();
            }
            return;
        }

        if (pendingStatuses.isEmpty()) {
            return;
        }

        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        Runnable update = new Runnable() {
            @Override
            public void run() {
                submitPending(retry);
            }
        };

        mainThreadHandler.post(update);
    }

    /**
     * Entries move to in-flight before sending so recordStatus can compare new statuses against
     * what is being sent. Without an encounter nothing moves, so a later flush sends them.
     */
    private synchronized void submitPending(final boolean retry) {
        if (encounterContext.getEncounter() == null) {
            return;
        }

        List<KeyStatus> statuses = new ArrayList<>();
        for(Map.Entry<String, String> entry : pendingStatuses.entrySet()) {
            statuses.add(new KeyStatus(entry.getKey(), entry.getValue()));
            inFlightStatuses.put(entry.getKey(), entry.getValue());
        }
        pendingStatuses.clear();

        IWebService<Void> service = EducationWebServiceFactory.getInstance()
                .createUpdateEducationStatusService(statuses, encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getUniversalIdentifier());
        service.setCompleteListener(new OnWebServiceCompleteListener<Void>() {
            @Override
            public void onWebServiceComplete(Void response) {
                // Accepted entries become submitted, so recording the same status again later
                // sends nothing.
                for(Map.Entry<String, String> entry : inFlightStatuses.entrySet()) {
                    submittedStatuses.put(entry.getKey(), entry.getValue());
                }
                inFlightStatuses.clear();
            }
        });
        service.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsError) {
                // Failed entries go back to pending so the next flush resends them.
                for(Map.Entry<String, String> entry : inFlightStatuses.entrySet()) {
                    // if new pending status has been created, don't overwrite it.
                    if(!pendingStatuses.containsKey(entry.getKey())) {
                        pendingStatuses.put(entry.getKey(), entry.getValue());
                    }
                }
                inFlightStatuses.clear();
                if(retry) {
                    scheduleRetry();
                }
            }
        });
        service.run();
    }

    /**
     * recordStatus also calls this as a debounce: each recorded status restarts the 5 second
     * countdown. Cancelling first keeps at most one task scheduled.
     */
    private void scheduleRetry() {
        cancelScheduled();
        pendingTask = new TimerTask() {
            @Override
            public void run() {
                scheduleFlush(false);
            }
        };
        // 5000 ms delay. Timer-driven flushes pass retry false and never schedule another retry.
        timer.schedule(pendingTask, 5000);
    }

    private void cancelScheduled() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    /**
     * Sends the pending statuses now, retrying once on failure.
     */
    void flushNow() {
        scheduleFlush(true);
    }

    /**
     * Records the status of the given element, to be sent with the next update.
     * @param nextStatus the new status of the element
     */
    void recordStatus(ReadStatus nextStatus, EducationElement element) {
        // Status codes are compared ignoring case.
        String newStatus = ReadStatus.getStatusCode(nextStatus);

        if (inFlightStatuses.containsKey(element.getElementKey())) {
            if(inFlightStatuses.get(element.getElementKey()).equalsIgnoreCase(newStatus)) {
                // this status is already being sent, so nothing is pending for this element
                pendingStatuses.remove(element.getElementKey());
            } else {
                // otherwise queue the new status
                pendingStatuses.put(element.getElementKey(), newStatus);
            }
        } else if(submittedStatuses.containsKey(element.getElementKey())) {
            if(submittedStatuses.get(element.getElementKey()).equalsIgnoreCase(newStatus)){
                // the server already has this status, so nothing is pending for this element
                pendingStatuses.remove(element.getElementKey());
            } else {
                // otherwise, we need to update this status on the server
                pendingStatuses.put(element.getElementKey(), newStatus);
            }
        } else {
            // otherwise this element key was never sent before.
            pendingStatuses.put(element.getElementKey(), newStatus);
        }

        // At 21 or more pending statuses the batch is sent at once with one retry. Smaller batches
        // wait for the debounce timer.
        if(pendingStatuses.size() > 20) {
            scheduleFlush(true);
        } else {
            scheduleRetry();
        }
    }

    /**
     * Sends the pending statuses now, without retrying on failure.
     */
    void flushSoon() {
        scheduleFlush(false);
    }
}
