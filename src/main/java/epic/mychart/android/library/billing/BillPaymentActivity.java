/*
 * Visit payment screen that takes the visit from an Appointment extra rather than from the
 * parent's CSN extra.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Pays a bill. Started with the payment context (the ordinal of a
 * {@link PaymentConstants.PaymentContext}, extra "PaymentContext") and, for a visit payment, the
 * visit (extra "SelectedAppt"); the payment itself is made in the payment web app.
 */
public class BillPaymentActivity extends WebBillPaymentActivity
{
    @Override
    protected void loadVisitPayment(String csn)
    {
        Intent intent = getIntent();
        // The parent's handleIntent calls this override. The csn argument is ignored, and the CSN
        // comes from the SelectedAppt appointment instead. A missing PaymentContext counts as a
        // visit payment. With any other context, or with no appointment, the screen finishes
        // without loading.
        int context = intent.getIntExtra("PaymentContext", PaymentConstants.PaymentContext.VISIT_PAYMENT.ordinal());
        if (context == PaymentConstants.PaymentContext.VISIT_PAYMENT.ordinal())
        {
            Appointment appointment = intent.getParcelableExtra("SelectedAppt");
            if (appointment != null)
            {
                super.loadVisitPayment(appointment.getContactSerialNumber());
                return;
            }
        }
        // Nothing to pay.
        finish();
    }
}
