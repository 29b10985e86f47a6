/*
 * Holds the payment context enum, whose ordinal travels in intents. Reordering or inserting
 * constants changes the numbers that receivers compare against.
 */
package epic.mychart.android.library.billing;

/**
 * Values shared by the payment screens.
 */
public final class PaymentConstants
{
    private PaymentConstants()
    {
    }

    /**
     * What a payment is for. Passed to {@link BillPaymentActivity} by ordinal.
     */
    public enum PaymentContext
    {
        /**
         * The copay of a visit.
         */
        VISIT_PAYMENT
    }
}
