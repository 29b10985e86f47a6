/*
 * Billing summary screen that differs from its parent only by returning the mode string
 * "accountsummary".
 */
package epic.mychart.android.library.billing;

/**
 * The account summary of billing, used when the server's billing web app is not enabled (see
 * {@link BillingHelper#isWebBillingEnabled()}). It shows the account summary web page.
 */
public class BillingActivity extends WebBillingSummaryActivity
{
    @Override
    protected String getMode()
    {
        return "accountsummary";
    }
}
