/*
 * Builds the copay or prepayment action row for an appointment (title, subtitle, optional button,
 * and completed or reset state) through the ActionButtonViewModel setters.
 * bindAppointmentWithTitleMode handles one appointment and branches on the copay state: paid,
 * authorized, or still due. bindAppointment handles a panel appointment by totalling its
 * qualifying children in CopaySummary, and uses the single path when exactly one child qualifies.
 * The static checks hasCopayAction, hasPayableChild and needsCopayAction decide whether a row is
 * shown at all. The bound appointment and the listener are shared state, which notifyListener
 * reads to route a tap, so a bind must happen before a tap can fire anything.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Copay;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel for appointment copays.
 */
public class AppointmentCopayViewModel extends ActionButtonViewModel implements GetReadyItemViewModel {

    /**
     * Controls where the visit name appears. VISIT_AGNOSTIC puts only amount text in the title.
     * VISIT_TITLE uses the appointment type text as the title, with the amounts in the subtitle.
     * VISIT_TITLE_WITH_COPAY_CONTEXT wraps the type label in a payment or prepay title string.
     */
    private enum TitleMode {
        VISIT_AGNOSTIC,
        VISIT_TITLE,
        VISIT_TITLE_WITH_COPAY_CONTEXT
    }

    /**
     * Chosen by billingTarget and passed to onCopaySelected so the listener knows which payment
     * flow to open.
     */
    public enum CopayPaymentTarget {
        MOBILE_OPTIMIZED,
        CONFIRM_NATIVE,
        NATIVE
    }

    /**
     * The appointment most recently bound. It stays null until a bind method runs, and
     * notifyListener does nothing while it is null. When a panel has exactly one qualifying child,
     * the bind replaces the panel with that child.
     */
    @Nullable
    private Appointment appointment;

    /**
     * Receives taps routed by notifyListener. A single payable copay goes to onCopaySelected, and
     * a panel with several qualifying children goes to onCompositeSelected.
     */
    public interface CopaySelectionListener {
        /**
         * Called when a copay has been selected.
         *
         * @param appt the appointment to pay
         * @param target the target to use for payment
         */
        void onCopaySelected(@NonNull Appointment appt, CopayPaymentTarget target);

        /**
         * Called when a composite copay has been selected
         * @param appt the overall appointment
         */
        void onCompositeSelected(@NonNull Appointment appt);
    }

    /**
     * Only set through setListener. If it is null, notifyListener fires nothing.
     */
    @Nullable
    private CopaySelectionListener listener;

    /**
     * Leaves the row empty. updateFromAppointment or a bind method must be called before the row
     * shows anything.
     */
    public AppointmentCopayViewModel() {
    }

    /**
     * Used for the rows of a composite selection dialog, where each row names its own visit.
     */
    public AppointmentCopayViewModel(@NonNull Appointment appt) {
        bindAppointmentWithTitleMode(appt, TitleMode.VISIT_TITLE);
    }

    /**
     * An object of any other type is ignored, and the previously set listener is kept rather than
     * cleared.
     */
    @Override
    public void setListener(@Nullable Object listener) {
        if (listener instanceof CopaySelectionListener) {
            this.listener = (CopaySelectionListener)listener;
        }
    }

    /**
     * Panel appointments take the aggregated path. A plain appointment gets an amount-only title,
     * because the surrounding screen already names the visit.
     */
    @Override
    public void updateFromAppointment(@NonNull AppointmentContext apptContext) {
        if (apptContext.appointment.hasComponentAppointments()) {
            bindAppointment(apptContext.appointment);
        } else {
            bindAppointmentWithTitleMode(apptContext.appointment, TitleMode.VISIT_AGNOSTIC);
        }
    }

    /**
     * Binds an appointment to construct the copay action for that appointment.
     *
     * @param appointment the appointment from which the copay action is determined.
     */
    public void bindAppointment(@NonNull Appointment appointment) {
        // The appointment is stored even when no child qualifies, so notifyListener can still act
        // on it later.
        this.appointment = appointment;

        // Clears the previous bind's title, subtitle and button first. If no child is payable, the
        // row stays empty.
        clear();
        stopLoading();
        if (hasPayableChild(appointment)) {
            final CopaySummary copaySummary = new CopaySummary(appointment);

            // With exactly one qualifying child, the row describes that child directly, and the
            // title includes the visit label for context.
            if (copaySummary.getChildAppointments().size() == 1) {
                bindAppointmentWithTitleMode(copaySummary.getChildAppointments().get(0), TitleMode.VISIT_TITLE_WITH_COPAY_CONTEXT);
                return;
            }

            String totalDue = TextViewUtils.formatCurrency(copaySummary.getTotalDue());
            String totalPaid = TextViewUtils.formatCurrency(copaySummary.getTotalPaid());
            int resIcon;
            // Only the button icon depends on the locale check. The button text is the same in
            // both cases.
            if (LocaleUtil.isUsLocale()) {
                resIcon = R.drawable.wp_icon_pay_copay;
            } else {
                resIcon = R.drawable.wp_icon_pay_copay_world;
            }
            IconData payCopayButton = new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_pay_copay_button_title), resIcon);
            IconData moreDetailsButton = new IconData(new TextProvider.ResourceTextProvider(R.string.wp_generic_button_title_more_details), R.drawable.wp_icon_more_info);

            // Amounts still due take precedence. For example, a child paid at 10 and a child due
            // at 25 give dueCount 1, so the title shows 25 due and the subtitle shows 10 paid. The
            // pay button appears only if at least one child is payable; otherwise the button is
            // for more details.
            if (copaySummary.getDueCount() > 0) {
                resetAction();

                setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_payment_amount_due_title, totalDue));
                setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_copay_paid_details, totalPaid));
                if (copaySummary.isPayable()) {
                    setActionInfo(payCopayButton);
                } else {
                    setActionInfo(moreDetailsButton);
                }
            } else if (copaySummary.getPaidCount() > 0 && copaySummary.getAuthorizedCount() > 0) {
                setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_payment_made_title, totalPaid));
                setActionInfo(moreDetailsButton);
            } else if (copaySummary.getPaidCount() > 0) {
                // Every counted child is paid, so the action is marked complete with the paid
                // total.
                setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_payment_made_title, totalPaid));
                completeAction();
            } else if (copaySummary.getAuthorizedCount() > 0) {
                setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_payment_made_title, totalPaid));
                setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_copay_authorized_detail_message));
                completeAction();
            } else {
                // Reached only when no child was counted in any state.
                resetAction();
            }
        }
    }

    /**
     * Binds an appointment to construct the copay action for that appointment.
     *
     * @param appointment the appointment from which the action details are determined.
     */
    public void bindAppointmentWithTitleMode(@NonNull Appointment appointment, @NonNull TitleMode titleMode) {
        // Same order as bindAppointment: store the appointment, clear the old content, then build.
        // When the early return below is taken, the row stays empty.
        this.appointment = appointment;

        clear();
        stopLoading();
        Copay copay = this.appointment.getCopay();

        if (!hasCopayAction(appointment) || copay == null) {
            return;
        }

        // The paid state is checked before authorized, so a copay reporting both is shown as paid.
        if (copay.isPaid()) {
            addCopayTitle(this.appointment, copay, titleMode);
        } else if (copay.isAuthorized()) {
            addCopayDetails(this.appointment, copay, titleMode);
        } else {
            addPrepayItems(this.appointment, copay, titleMode);
        }
    }

    /**
     * Marks the action complete and shows the paid amount. If getPaidAmount is null, the amount
     * text is null, so the subtitle (or, in VISIT_AGNOSTIC mode, the title) is set to null.
     */
    private void addCopayTitle(@NonNull final Appointment appointment,
                               @NonNull Copay copay,
                               @NonNull final TitleMode titleMode) {
        completeAction();

        BigDecimal paidAmount = copay.getPaidAmount();
        TextProvider.ResourceTextProvider totalCopaysPaidText = null;
        if (paidAmount != null) {
            String copayPaidAmount = TextViewUtils.formatCurrency(paidAmount);
            totalCopaysPaidText = new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_payment_made_title, copayPaidAmount);
        }

        if (titleMode == TitleMode.VISIT_TITLE) {
            setActionTitle(appointment.getAppointmentTypeText());
            setActionSubtitle(totalCopaysPaidText);
        } else if (titleMode == TitleMode.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            // The label is resolved later with a Context, because getTypeLabel and getString both
            // need one.
            setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                public String resolve(@NonNull Context context) {
                    String typeTitle = appointment.getTypeLabel(context);
                    return context.getString(R.string.wp_appointment_payment_title_with_visit_title, typeTitle);
                }
            }));
            setActionSubtitle(totalCopaysPaidText);
        } else {
            setActionTitle(totalCopaysPaidText);
        }
    }

    /**
     * For authorized copays. With EXTERNALBILLINGPAGE on and a positive paid amount, the paid
     * amount is shown. Otherwise a positive original amount is shown. Otherwise no amount line
     * appears. For example, paid 15 and amount 20 show 15 with the feature on and 20 with it off.
     */
    private void addCopayDetails(@NonNull final Appointment appointment,
                                 @NonNull Copay copay,
                                 @NonNull final TitleMode titleMode) {
        completeAction();
        String amountStr = "";

        BigDecimal paidAmount = copay.getPaidAmount();
        BigDecimal originalAmount = copay.getAmount();
        if (SessionStore.hasFeature(AuthenticateResponse.MyChartFeature.EXTERNALBILLINGPAGE) && isPositiveAmount(paidAmount)) {
            amountStr = TextViewUtils.formatCurrency(paidAmount);
        } else if (isPositiveAmount(originalAmount)) {
            amountStr = TextViewUtils.formatCurrency(originalAmount);
        }

        TextProvider.ResourceTextProvider totalCopaysPaidText = null;
        // amountStr stays empty when neither amount is positive, which leaves the amount text
        // null.
        if (!StringUtils.isNullOrWhiteSpace(amountStr)) {
            totalCopaysPaidText = new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_payment_made_title, amountStr);
        }
        final TextProvider.ResourceTextProvider details = new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_copay_authorized_detail_message);

        if (titleMode == TitleMode.VISIT_TITLE || titleMode == TitleMode.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            if (titleMode == TitleMode.VISIT_TITLE) {
                setActionTitle(appointment.getAppointmentTypeText());
            } else {
                setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    public String resolve(@NonNull Context context) {
                        String typeTitle = appointment.getTypeLabel(context);
                        return context.getString(R.string.wp_appointment_payment_title_with_visit_title, typeTitle);
                    }
                }));
            }

            final TextProvider.ResourceTextProvider finalTotalCopaysPaidText = totalCopaysPaidText;
            // Joins the amount line and the authorized message with a newline, skipping any part
            // that resolves blank, so there is never a leading or dangling newline.
            setActionSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                public String resolve(@NonNull Context context) {
                    String res = "";
                    if (finalTotalCopaysPaidText != null) {
                        String paidStr = finalTotalCopaysPaidText.getString(context);
                        if (!StringUtils.isNullOrWhiteSpace(paidStr)) {
                            res += paidStr;
                        }
                    }
                    String detailsStr = details.getString(context);
                    if (!StringUtils.isNullOrWhiteSpace(detailsStr)) {
                        if (!StringUtils.isNullOrWhiteSpace(res)) {
                            res += "\n";
                        }
                        res += detailsStr;
                    }
                    return res;
                }
            }));
        } else {
            // In VISIT_AGNOSTIC mode the title may be null when no amount qualified, while the
            // authorized message always fills the subtitle.
            setActionTitle(totalCopaysPaidText);
            setActionSubtitle(details);
        }
    }

    /**
     * For copays that are neither paid nor authorized. resetAction leaves the action uncompleted.
     * The amount text comes from getCurrentAmount when it is positive; otherwise it falls back to
     * getAmount using the copay topic string.
     */
    private void addPrepayItems(@NonNull final Appointment appointment,
                                @NonNull Copay copay,
                                @NonNull final TitleMode titleMode) {
        resetAction();

        TextProvider details = null;
        TextProvider copayAmountText = null;
        TextProvider copayAmountDetails = null;
        final BigDecimal priceAmount = copay.getCurrentAmount();
        final BigDecimal originalPriceAmount = copay.getOriginalAmount();

        // set main details message
        if (isPositiveAmount(priceAmount)) {
            // When both amounts are positive, the struck-through price is the original amount. For
            // example, a current amount of 20 and an original amount of 30 show 20 followed by a
            // grayed, struck-through 30.
            if (isPositiveAmount(originalPriceAmount)) {
                // copay amount, with the original price shown struck through
                copayAmountText = new TextProvider.CharSequenceTextProvider(new TextProvider.CharSequenceTextProvider.CharSequenceSource() {
                    @Override
                    public CharSequence resolve(@NonNull Context context) {
                        // Everything is formatted when the Context is available, so the currency
                        // strings and theme color match the current configuration.
                        String formattedPrice = TextViewUtils.formatCurrency(originalPriceAmount);
                        String formattedAmount = TextViewUtils.formatCurrency(priceAmount);
                        String detailsMessageAmount = context.getString(R.string.wp_future_appointment_copay_original_price_string, formattedPrice);
                        String detailsMessageWithAmount = context.getString(R.string.wp_future_appointment_copay_main_details_message_string, formattedAmount, detailsMessageAmount);

                        ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(ViewUtil.getThemeColor(context, android.R.attr.textColorSecondary));
                        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();

                        // The gray span covers the whole original-price phrase inside the full
                        // message. The strikethrough covers only the formatted price inside that
                        // phrase. Both positions come from indexOf on the composed string.
                        int safeGreyStartIndex = detailsMessageWithAmount.indexOf(detailsMessageAmount);
                        int safeGreyEndIndex = detailsMessageAmount.length() + safeGreyStartIndex;
                        int safeStrikeStartIndex = detailsMessageWithAmount.indexOf(formattedPrice);
                        int safeStrikeEndIndex = formattedPrice.length() + safeStrikeStartIndex;

                        Spannable fullDetailsText = new SpannableString(detailsMessageWithAmount);
                        fullDetailsText.setSpan(grayColorSpan, safeGreyStartIndex, safeGreyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        fullDetailsText.setSpan(strikethroughSpan, safeStrikeStartIndex, safeStrikeEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return fullDetailsText;
                    }
                });
                // Says when the unpaid copay is due, using the appointment's date. It is used as
                // the detail line only when the copay is payable and the visit is not
                // telemedicine.
                copayAmountDetails = new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    public String resolve(@NonNull Context context) {
                        return context.getString(R.string.wp_future_appointment_copay_unpaid_details_message_string, DateFormatUtils.format(context, appointment.getDateTime(), DateFormatUtils.DateStyle.DATE));
                    }
                });
            } else {
                // copay amount standalone
                String formattedPrice = TextViewUtils.formatCurrency(priceAmount);
                // A blank formatted price leaves copayAmountText null, so no amount line is shown.
                if (!StringUtils.isNullOrWhiteSpace(formattedPrice)) {
                    copayAmountText = new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_prepay_amount_due_title, formattedPrice);
                }
            }
        } else if (isPositiveAmount(copay.getAmount())) {
            String formattedOriginalPriceAmount = TextViewUtils.formatCurrency(copay.getAmount());
            copayAmountText = new TextProvider.ResourceTextProvider(R.string.wp_futureappointment_prep_copay_topic, formattedOriginalPriceAmount);
        }

        // set detail message
        if (isCopayPayable(copay)) {
            if (appointment.isTelemedicine()) {
                details = new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_copay_details_message_telemedicine);
            } else {
                details = copayAmountDetails;
            }

            int resIcon;
            if (LocaleUtil.isUsLocale()) {
                resIcon = R.drawable.wp_icon_pay_copay;
            } else {
                resIcon = R.drawable.wp_icon_pay_copay_world;
            }
            IconData payCopayButton = new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_pay_copay_button_title), resIcon);
            setActionInfo(payCopayButton);
        }

        // Final copies let the anonymous resolvers below capture these values.
        final TextProvider finalCopayAmountText = copayAmountText;
        final TextProvider finalDetails = details;
        if (titleMode == TitleMode.VISIT_TITLE || titleMode == TitleMode.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            if (titleMode == TitleMode.VISIT_TITLE) {
                setActionTitle(appointment.getAppointmentTypeText());
            } else {
                // Uses prepay wording when a current amount is due, and copay wording otherwise,
                // in line with the amount text chosen above.
                if (isPositiveAmount(copay.getCurrentAmount())) {
                    setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                        @Override
                        public String resolve(@NonNull Context context) {
                            String typeTitle = appointment.getTypeLabel(context);
                            return context.getString(R.string.wp_appointment_prepay_title_with_visit_title, typeTitle);
                        }
                    }));
                } else {
                    setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                        @Override
                        public String resolve(@NonNull Context context) {
                            String typeTitle = appointment.getTypeLabel(context);
                            return context.getString(R.string.wp_appointment_copay_title_with_visit_title, typeTitle);
                        }
                    }));
                }
            }
            // Joins the amount and detail with a newline when both are non-blank, returns
            // whichever one exists, and returns null when both are blank.
            setActionSubtitle(new TextProvider.CharSequenceTextProvider(new TextProvider.CharSequenceTextProvider.CharSequenceSource() {
                @Override
                @Nullable
                public CharSequence resolve(@NonNull Context context) {
                    CharSequence amount = finalCopayAmountText == null ? null : finalCopayAmountText.getCharSequence(context);
                    CharSequence detailsStr = finalDetails == null ? null : finalDetails.getCharSequence(context);

                    boolean hasAmount = !StringUtils.isNullOrWhiteSpace(amount);
                    boolean hasDetails = !StringUtils.isNullOrWhiteSpace(detailsStr);
                    if (hasAmount && hasDetails) {
                        return TextUtils.concat(amount, "\n", detailsStr);
                    } else if (hasAmount) {
                        return amount;
                    } else if (hasDetails) {
                        return detailsStr;
                    }

                    return null;
                }
            }));
        } else {
            // Either value may be null here, which sets an empty title or subtitle.
            setActionTitle(finalCopayAmountText);
            setActionSubtitle(finalDetails);
        }
    }

    /**
     * Checks to see if the appointment needs a copay action displayed.
     * For an appointment with component appointments, checks whether any of them needs a copay action.
     *
     * @param apptContext the appointment context to check
     * @return true if the appointment needs a copay action, false if not.
     */
    public static boolean needsCopayAction(@NonNull AppointmentContext apptContext) {
        // A panel shows a row if any of its children qualifies. The panel's own copay is not
        // consulted.
        if (apptContext.appointment.hasComponentAppointments()) {
            return hasPayableChild(apptContext.appointment);
        } else {
            return hasCopayAction(apptContext.appointment);
        }
    }

    /**
     * Organization appointments never show a copay, and neither do appointments without a copay.
     * With EXTERNALBILLINGPAGE and mobile-optimized web both on, any positive amount, paid amount
     * or current amount is enough, and the check-in rule is bypassed. Otherwise the row is shown
     * only when the current amount is not positive and the amount or paid amount is. For example,
     * current 0 and amount 20 give true, while current 20 gives false.
     */
    public static boolean hasCopayAction(@NonNull Appointment appt) {
        if (appt.isOrganizationActive()) {
            // do not show copay for organizations
            return false;
        }

        Copay copay = appt.getCopay();
        if (copay == null) {
            return false;
        }
        if (SessionStore.hasFeature(AuthenticateResponse.MyChartFeature.EXTERNALBILLINGPAGE) && WebRequestHelper.isMobileOptimizedWebEnabled()) {
            if (isPositiveAmount(copay.getAmount()) || isPositiveAmount(copay.getPaidAmount()) || isPositiveAmount(copay.getCurrentAmount())) {
                return true;
            }
        }

        // check-in eligible appointments only show the copay once check-in is completed
        if (AppointmentHelper.isCheckInEnabled(appt) && appt.getAggregateECheckInStatus() != Appointment.ECheckInStatus.Completed) {
            return false;
        }

        return !isPositiveAmount(copay.getCurrentAmount()) &&
                (isPositiveAmount(copay.getAmount()) || isPositiveAmount(copay.getPaidAmount()));
    }

    /**
     * Returns on the first child that passes hasCopayAction. A panel with no component
     * appointments returns false.
     */
    public static boolean hasPayableChild(@NonNull Appointment appt) {
        if (appt.isOrganizationActive()) {
            // do not show copay for organizations
            return false;
        }

        for (final Appointment child : appt.getComponentAppointments()) {
            if (hasCopayAction(child)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Notifies the listener that the copay action was selected. Does nothing if there is no
     * copay at the appointment ready for payment.
     */
    public void notifyListener() {
        // A panel with exactly one qualifying child pays that child directly, provided its copay
        // is payable. With more than one, onCompositeSelected fires without a payability check.
        // With none, or with an unpayable single copay, nothing fires.
        if (appointment != null && listener != null) {
            if (appointment.hasComponentAppointments()) {
                final CopaySummary summary = new CopaySummary(appointment);
                if (summary.getChildAppointments().size() == 1) {
                    final Appointment child = summary.getChildAppointments().get(0);
                    final Copay copay = child.getCopay();
                    if (copay != null && isCopayPayable(copay)) {
                        listener.onCopaySelected(child, billingTarget(copay));
                    }
                } else if (summary.getChildAppointments().size() > 1) {
                    listener.onCompositeSelected(appointment);
                }
            } else if (appointment.getCopay() != null && isCopayPayable(appointment.getCopay())) {
                listener.onCopaySelected(appointment, billingTarget(appointment.getCopay()));
            }
        }
    }

    /**
     * The mobile-optimized web flow wins whenever both web flags are on. Otherwise a copay that
     * requires confirmation gets CONFIRM_NATIVE, and all others get NATIVE.
     */
    private CopayPaymentTarget billingTarget(@NonNull Copay copay) {
        if (SessionStore.hasFeature(AuthenticateResponse.MyChartFeature.EXTERNALBILLINGPAGE) && WebRequestHelper.isMobileOptimizedWebEnabled()) {
            return CopayPaymentTarget.MOBILE_OPTIMIZED;
        } else if (copay.requiresConfirmation()) {
            return CopayPaymentTarget.CONFIRM_NATIVE;
        } else {
            return CopayPaymentTarget.NATIVE;
        }
    }

    /**
     * Returns whether the specified {@code copay} can be paid for.
     * @param copay the copay that we want to pay off
     * @return {@code true} if the copay can be paid off, {@code false} if not
     */
    private static boolean isCopayPayable(@NonNull Copay copay){
        // All three must hold: billing is not disabled, the copay reports itself payable, and the
        // COPAYPAY feature is enabled.
        return !BillingUtil.isBillingDisabled() &&
                copay.isPayable() && SessionStore.isFeatureEnabled("COPAYPAY");
    }

    /**
     * Null and zero both count as not positive. Because compareTo ignores scale, 0.00 also returns
     * false.
     */
    private static boolean isPositiveAmount(@Nullable BigDecimal amt) {
        if (amt == null) {
            return false;
        }
        return amt.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Totals taken over a panel's children that pass hasCopayAction. The counts, the sums and the
     * payable flag are all computed once in the constructor and are not refreshed.
     */
    public static class CopaySummary {

        @NonNull
        private List<Appointment> childAppointments;
        @NonNull
        private BigDecimal        totalDue;
        @NonNull
        private BigDecimal        totalPaid;
        private int               paidCount;
        private int               authorizedCount;
        private int               dueCount;
        private boolean           isPayable;

        public CopaySummary(@NonNull Appointment panelAppointment) {

            // All fields are set before the early return, so a panel without components yields an
            // empty list, zero totals and isPayable false.
            childAppointments = new ArrayList<>();
            totalDue          = new BigDecimal(0);
            totalPaid         = new BigDecimal(0);
            paidCount         = 0;
            authorizedCount   = 0;
            dueCount          = 0;
            isPayable         = false;

            if (!panelAppointment.hasComponentAppointments()) {
                return;
            }

            List<Appointment> appointments = panelAppointment.getComponentAppointments();
            List<Appointment> payAppts = ListUtil.filter(appointments, new ListUtil.IConditionalPredicate<Appointment>() {

                @Override
                public boolean apply(Appointment child) {
                    return hasCopayAction(child);
                }
            });

            BigDecimal paidAmountBigDecimal;
            // The result of the filter is null-checked before copying, so a null result leaves the
            // list empty.
            if (payAppts != null) {
                childAppointments.addAll(payAppts);
            }

            for (Appointment appt : childAppointments) {
                Copay copay = appt.getCopay();
                if (copay == null) {
                    continue;
                }

                // Each child is counted in exactly one state, checked in the order paid,
                // authorized, due, the same order used by bindAppointmentWithTitleMode.
                if(copay.isPaid()){
                    paidCount++;
                    paidAmountBigDecimal = copay.getPaidAmount();
                    if(paidAmountBigDecimal != null) {
                        totalPaid = totalPaid.add(paidAmountBigDecimal);
                    }
                } else if (copay.isAuthorized()) {
                    authorizedCount++;
                    // Follows the same feature switch as addCopayDetails: the paid amount with
                    // EXTERNALBILLINGPAGE, the original amount without it. Null amounts add
                    // nothing.
                    if (SessionStore.hasFeature(AuthenticateResponse.MyChartFeature.EXTERNALBILLINGPAGE)) {
                        if (copay.getPaidAmount() != null) {
                            totalPaid = totalPaid.add(copay.getPaidAmount());
                        }
                    } else if (copay.getAmount() != null) {
                        totalPaid = totalPaid.add(copay.getAmount());
                    }
                } else {
                    // Due uses the current amount if it is positive and the original amount
                    // otherwise. Any positive partial payment also adds to totalPaid. For example,
                    // current 15, amount 25 and paid 10 add 15 to totalDue and 10 to totalPaid.
                    dueCount++;
                    if (isPositiveAmount(copay.getCurrentAmount())) {
                        totalDue = totalDue.add(copay.getCurrentAmount());
                    } else if (isPositiveAmount(copay.getAmount())) {
                        totalDue = totalDue.add(copay.getAmount());
                    }
                    if (isPositiveAmount(copay.getPaidAmount())) {
                        totalPaid = totalPaid.add(copay.getPaidAmount());
                    }
                }

                // The flag is set if any child is payable, whatever that child's state, and is
                // never reset.
                if (isCopayPayable(copay)) {
                    isPayable = true;
                }
            }
        }

        /**
         * Returns the internal list itself rather than a copy.
         */
        public List<Appointment> getChildAppointments() {
            return childAppointments;
        }

        public BigDecimal getTotalDue() {
            return totalDue;
        }

        public BigDecimal getTotalPaid() {
            return totalPaid;
        }

        public int getPaidCount() {
            return paidCount;
        }

        public int getAuthorizedCount() {
            return authorizedCount;
        }

        public int getDueCount() {
            return dueCount;
        }

        public boolean isPayable() {
            return isPayable;
        }
    }
}
