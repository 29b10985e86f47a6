/*
 * Web view that loads the visit payment web app for a CSN. createIntent stores the CSN and
 * handleIntent reads it back. loadVisitPayment then turns it into the web app's csn parameter, and
 * subclasses can override it to get the CSN another way.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view in which the patient pays the copay of a visit. Closes with RESULT_OK once the
 * payment is complete, so the visit is loaded again.
 */
public class WebBillPaymentActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_CSN = "epic.mychart.android.library.billing.WebBillPaymentActivity#csn";

    /**
     * Opens the payment of a visit.
     *
     * @param csn The visit's contact serial number.
     */
    public static Intent createIntent(Context context, String csn)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra(EXTRA_CSN, csn);
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = getString(R.string.wp_billing_payment_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        // A missing extra passes null here, and that null is sent on as the csn parameter.
        loadVisitPayment(intent.getStringExtra(EXTRA_CSN));
    }

    /**
     * Loads the payment web app for a visit.
     *
     * @param csn The visit's contact serial number.
     */
    protected void loadVisitPayment(String csn)
    {
        // Builds the single csn parameter for the visitpayment web app. BillPaymentActivity calls
        // this through super once it has its own CSN.
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        loadWebApp("visitpayment", parameters, true);
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        return true;
    }
}
