/*
 * Shows one past appointment or hospital admission: title, provider, department, dates, external
 * organizations, then one of three content blocks. newInstance puts the appointment into the
 * arguments. onCreateView inflates the layout, looks up and stores the views, and reads the
 * appointment back. onViewCreated then calls populateViews, so every view field is set before it
 * is used. populateViews fills the header fields, then shows a see-website notice, one tappable
 * row per AVS PDF, or sections in the order the appointment gives. The host activity must
 * implement AvsPdfClickListener or onAttach throws; PDF taps report the PDF's list index to it.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.Vitals;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.UnitConverter;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.List;

/**
 * Displays all the details of a past appointment.
 */
public class PastAppointmentFragment extends MyChartFragment {

    /**
     * Set in onAttach and cleared in onDetach; the PDF rows' click handlers call it.
     */
    private PastAppointmentFragment.AvsPdfClickListener clickListener; //Listener use to notify the activity to open a PDF

    /**
     * Stays null when the arguments lack the appointment key; populateViews then hides the whole
     * scroll view.
     */
    private PastAppointment pastAppointment;
    private ScrollView scrollView;

    private TextView visitTypeView;
    private TextView dateView;
    private TextView providerNameView;
    private TextView departmentNameView;
    private LinearLayout visitSummaryLayout;
    private ImageView extIconView;
    private TextView extOrgView;


    /**
     * The argument is declared as Appointment, but onCreateView casts it to PastAppointment. Any
     * other Appointment subtype makes that cast throw ClassCastException.
     */
    public static PastAppointmentFragment newInstance(Appointment appointment) {
        Bundle args = new Bundle();
        args.putParcelable("epic.mychart.android.library.appointments$appointment", appointment);
        PastAppointmentFragment fragment = new PastAppointmentFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework adds the returned view
        // itself.
        View result = inflater.inflate(R.layout.wp_apt_avs_notes_fragment, container, false);
        // The root and the scroll view share the session's server background color.
        result.setBackgroundColor(SessionStore.getServerColor6());

        scrollView = (ScrollView) result.findViewById(R.id.wp_PastAppointment_Parent);
        scrollView.setBackgroundColor(SessionStore.getServerColor6());

        visitTypeView = (TextView) result.findViewById(R.id.wp_PastAppointment_VisitType);
        dateView = (TextView) result.findViewById(R.id.wp_PastAppointment_Date);
        providerNameView = (TextView) result.findViewById(R.id.wp_PastAppointment_ProviderName);
        departmentNameView = (TextView) result.findViewById(R.id.wp_PastAppointment_DepartmentName);
        visitSummaryLayout = (LinearLayout) result.findViewById(R.id.wp_PastAppointment_VisitSummary);
        extIconView = (ImageView) result.findViewById(R.id.wp_PastAppointment_ExtIcon);
        extOrgView = (TextView) result.findViewById(R.id.wp_PastAppointment_ExtOrg);

        Bundle args = getArguments();
        // Read only when the key is present; otherwise pastAppointment keeps its current value.
        if(args != null && args.containsKey("epic.mychart.android.library.appointments$appointment")) {
            pastAppointment = (PastAppointment) args.getParcelable("epic.mychart.android.library.appointments$appointment");
        }
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Runs after onCreateView has stored the view fields that populateViews writes to.
        populateViews();
    }

    /**
     * Returns whether the visit details can be shown here.
     * When this returns false, the user is told to see the website instead.
     *
     * @param past The PastAppointment we're checking.
     * @return False if the "See Website" block should be shown instead of the details.
     */
    private boolean shouldShowWebsiteLink(@NonNull PastAppointment past) {
        // If we have some sort of AVS PDF to show then we should not show the "See Website" block.
        if (past.getAvsPdfs() != null && past.getAvsPdfs().size() > 0) {
            // Returns true when there is any PDF. Otherwise the result is true only when the
            // visit's details are not hidden, it is not restricted and it is not an admission. For
            // example, a restricted visit with no PDFs returns false, and populateViews shows the
            // see-website text.
            return true;
        } else {
            // Otherwise the "See Website" block is shown if any of these flags is set
            return !past.isDetailsHidden() && !past.isRestricted() && !past.isHospitalAdmission();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PastAppointmentFragment.AvsPdfClickListener) {
            clickListener = (PastAppointmentFragment.AvsPdfClickListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + PastAppointmentFragment.AvsPdfClickListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment is detached.
        clickListener = null;
    }

    private void populateViews() {
        Context context = getContext();
        // getContext is null when the fragment is not attached. Either that or a missing
        // appointment hides the scroll view and adds nothing.
        if (pastAppointment == null || context == null) {
            scrollView.setVisibility(View.GONE);
            return;
        }

        scrollView.setVisibility(View.VISIBLE);

        // Admissions are titled by admission type, other visits by visit type.
        String visitTitleString = pastAppointment.isHospitalAdmission() ? pastAppointment.getAdmissionType().getDisplayName(context) : pastAppointment.getVisitType().getDisplayName(context);
        // The server color is applied only when the call reports that it set the text.
        if (TextViewUtils.setTextIfNotEmpty(visitTypeView, visitTitleString)) {
            visitTypeView.setTextColor(SessionStore.getServerColor3());
        }

        // Stays empty when there is no provider, so setTextIfNotEmpty gets an empty name.
        String providerName = "";
        Provider provider = pastAppointment.getProvider();
        if (provider != null) {
            providerName = provider.getName();
        }
        if (TextViewUtils.setTextIfNotEmpty(providerNameView, providerName)) {
            providerNameView.setTextColor(SessionStore.getServerColor3());
        }

        String departmentName = "";
        // Admissions use their own department name; otherwise the provider's department is used,
        // and the field stays empty if there is no provider.
        if (pastAppointment.isHospitalAdmission()) {
            departmentName = pastAppointment.getAdmissionDepartmentName();
        } else if (provider != null) {
            departmentName = provider.getDepartmentName();
        }

        TextViewUtils.setTextIfNotEmpty(departmentNameView, departmentName);

        String dateValueString = "";

        // Admission hospital render
        if (pastAppointment.isHospitalAdmission()) {
            // For an admission with both dates the result is two lines, admission then discharge.
            // With only a discharge date no leading newline is added, because the string is still
            // blank at that point.
            if (pastAppointment.getAdmissionDate() != null) {
                String formattedDate = DateFormatUtils.formatDate(context, pastAppointment.getAdmissionDate(), DateFormatUtils.DateStyle.LONG);
                dateValueString += context.getString(R.string.wp_appointment_admission_date_string, formattedDate);
            }
            if (pastAppointment.getDischargeDate() != null) {
                // Only add a line break if the admission date was added
                if (!StringUtils.isNullOrWhiteSpace(dateValueString)) {
                    dateValueString += '\n';
                }
                String formattedDate = DateFormatUtils.formatDate(context, pastAppointment.getDischargeDate(), DateFormatUtils.DateStyle.LONG);
                dateValueString += context.getString(R.string.wp_appointment_discharged_date_string, formattedDate);
            }
        } else { // Normal appointment
            // When the time is to be hidden only the long date is shown; otherwise date and time
            // are shown.
            DateFormatUtils.DateStyle style =  pastAppointment.shouldHideTime() ? DateFormatUtils.DateStyle.LONG : DateFormatUtils.DateStyle.MEDIUM_DATE_AND_TIME;
            dateValueString = DateFormatUtils.formatDate(context, pastAppointment.getDate(), style);
        }
        TextViewUtils.setTextIfNotEmpty(dateView, dateValueString);

        //Show the organization icon and names if H2G_ENABLED and Appointment is external
        if (SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.H2G_ENABLED) && pastAppointment.getOrganization().isExternal()) {
            List<OrganizationInfo> orgList = pastAppointment.getExternalOrganizations();
            if (orgList != null) {
                extIconView.setVisibility(View.VISIBLE);
                extOrgView.setVisibility(View.VISIBLE);
                StringBuilder orgStringBuilder = new StringBuilder();
                // Joins names with newlines and no trailing one; for example three organizations
                // give "A\nB\nC".
                for (int i = 0; i < orgList.size(); i++) {
                    orgStringBuilder.append(orgList.get(i).getOrganizationName());
                    if (i != orgList.size() - 1) {
                        orgStringBuilder.append("\n");
                    }
                }
                extOrgView.setText(orgStringBuilder.toString());
                // The icon comes from the appointment's own organization, not from the names
                // listed above.
                CommunityUtils.loadOrganizationImage(getContext(), pastAppointment.getOrganization(), extIconView);
            }
        } else {
            extIconView.setVisibility(View.GONE);
            extOrgView.setVisibility(View.GONE);
        }

        // Picks exactly one content block. Sections by type appear only when there are no PDFs and
        // the visit is not hidden, restricted or an admission.
        if (!shouldShowWebsiteLink(pastAppointment)) {
            addSeeWebsiteItem(visitSummaryLayout);
        } else if (pastAppointment.getAvsPdfs() != null && pastAppointment.getAvsPdfs().size() > 0) {
            addAvsPdfSections();
        } else {
            addSectionsByType();
        }

    }

    /**
     * Add a clickable section for each AVS PDF, in list order
     */
    private void addAvsPdfSections() {
        Activity activity = getActivity();
        // Without an activity there is no inflater, so no PDF rows are added.
        if (activity == null) {
            return;
        }

        // One tinted drawable is shared as the icon for every PDF row.
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.wp_icon_statements);
        ViewUtil.tintDrawable(icon);
        final LayoutInflater inflater = activity.getLayoutInflater();
        final List<AvsPdf> avsPdfList = pastAppointment.getAvsPdfs();

        for (int i = 0; i < avsPdfList.size(); i++) {
            // A final copy of the loop index is captured by the listener and is the position
            // reported to the host, matching getAvsPdfs order.
            final int index = i;
            AvsPdf pdf = avsPdfList.get(i);

            // A null header hides the section title, so each row shows only the PDF's toString
            // text beside the icon.
            addClickableSection(inflater,
                    visitSummaryLayout,
                    null,
                    pdf.toString(),
                    icon,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickListener.onPdfClicked(index);
                        }
                    }
            );
        }
    }

    /**
     * Add data by section type
     */
    private void addSectionsByType() {
        Activity activity = getActivity();
        // Without an activity there is no inflater, so no sections are added.
        if (activity == null) {
            return;
        }

        final LayoutInflater inflater = activity.getLayoutInflater();

        // Only types listed by getSectionOrder are drawn, in that order; a type listed twice adds
        // its section twice.
        for (PastAppointment.SectionType section : pastAppointment.getSectionOrder()) {
            String header;
            int count;
            switch (section) {
                case ReasonForVisit:
                    count = pastAppointment.getReasonsForVisit().size();
                    // The plural form is chosen from the count, so for example one reason and
                    // three reasons can get different header wording.
                    header = getResources().getQuantityString(R.plurals.wp_pastappointment_reasons, count);
                    addListSection(inflater, visitSummaryLayout, header, pastAppointment.getReasonsForVisit());
                    break;
                case Diagnosis:
                    count = pastAppointment.getDiagnoses().size();
                    header = getResources().getQuantityString(R.plurals.wp_pastappointment_diagnosis, count);
                    addListSection(inflater, visitSummaryLayout, header, pastAppointment.getDiagnoses());
                    break;
                case Vitals:
                    // The vitals section builds its own header from the vitals count.
                    addVitalsSection(inflater, visitSummaryLayout);
                    break;
                case Medications:
                    count = pastAppointment.getMedications().size();
                    header = getResources().getQuantityString(R.plurals.wp_pastappointment_medications, count);
                    // May add nothing at all when the medication-review feature is off.
                    addMedicationsSection(inflater, visitSummaryLayout, header, pastAppointment.getMedications());
                    break;
                case PatientInstructions:
                    // Instruction sections have a fixed, non-plural header.
                    header = getString(R.string.wp_pastappointment_patientinstructions);
                    addTextSection(inflater, visitSummaryLayout, header, pastAppointment.getPatientInstructions());
                    break;
                case FollowUp:
                    header = getString(R.string.wp_pastappointment_followupinstructions);
                    addTextSection(inflater, visitSummaryLayout, header, pastAppointment.getFollowUpInstructions());
                    break;
            }
        }
    }

    /**
     * Adds the entire section for a given list to this view's scrolling content.
     */
    private void addListSection(LayoutInflater inflater, ViewGroup container, String header, List<?> list) {
        // List sections have no icon, so the icon view is hidden.
        LinearLayout detailContainer = addSectionContainer(inflater, container, header, (Drawable) null);

        int count = list.size();
        // A separator goes before every item except the first. A blank item is skipped, but its
        // separator is still added, so [a, " ", b] gives a, separator, separator, b.
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                if (i != 0) {
                    detailContainer.addView(inflater.inflate(R.layout.wp_thin_separator, container, false));
                }
                String item = list.get(i).toString();
                if (!StringUtils.isNullOrWhiteSpace(item)) {
                    addDetailItem(inflater, detailContainer, item);
                }
            }
        } else {
            // An empty list yields a single "no data" row through addDetailItem's empty-string
            // branch.
            addDetailItem(inflater, detailContainer, "");
        }
    }

    private void addSeeWebsiteItem(ViewGroup container) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        // Reuses the detail item layout and adds it directly to the container, with no section
        // header around it.
        TextView seeWebsiteView = (TextView) inflater.inflate(R.layout.wp_apt_past_detail_item, container, false);
        seeWebsiteView.setText(R.string.wp_pastappointment_seewebsite);
        container.addView(seeWebsiteView);
    }

    private void addTextSection(LayoutInflater inflater, ViewGroup container, String header, String text) {
        // Text sections have no icon and no click listener.
        addClickableSection(inflater, container, header, text, null, null);
    }

    /**
     * Adds a generic section with one item to the linear layout
     */
    private void addClickableSection(LayoutInflater inflater,
                                     ViewGroup container,
                                     String header,
                                     String description,
                                     Drawable icon,
                                     View.OnClickListener listener) {
        // A null header or icon hides the matching view in the section.
        LinearLayout detailContainer = addSectionContainer(inflater, container, header, icon);

        // The whole detail container, not just the text row, receives the tap.
        detailContainer.setOnClickListener(listener);

        addDetailItem(inflater, detailContainer, description);
    }

    /**
     * Adds a single item to the linear layout
     */
    private void addDetailItem(LayoutInflater inflater, LinearLayout container, String item) {
        // Inflated unattached and added at the end, so the text and color are set before the row
        // joins the container.
        TextView view = (TextView) inflater.inflate(R.layout.wp_apt_past_detail_item, container, false);

        //Check if there's anything to show
        if (item.length() > 0) {
            view.setText(item);
        } else {
            // An empty item shows the localized no-data text in the label color instead of a blank
            // row.
            view.setText(R.string.wp_pastappointment_nodata);
            view.setTextColor(CompatUtils.getResourceColor(getResources(), R.color.wp_PastAppointments_VitalLabelsTextColor));
        }

        container.addView(view);
    }

    /**
     * Adds the section header to this view's scrolling content
     */
    private LinearLayout addSectionContainer(LayoutInflater inflater, ViewGroup container, String header, Drawable icon) {
        // Inflated unattached, added to the container below, and then the inner detail container
        // is returned for the caller to fill.
        View view = inflater.inflate(R.layout.wp_apt_past_appointment_section, container, false);

        TextView headerView = (TextView) view.findViewById(R.id.PastAppointment_SectionHeader);
        if (header != null) {
            headerView.setText(header);
            headerView.setTextColor(SessionStore.getServerColor4());
        } else {
            headerView.setVisibility(View.GONE);
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.wp_item_image);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }

        container.addView(view);
        // Rows the caller adds go into this inner container, so they appear under the section's
        // header.
        return (LinearLayout) view.findViewById(R.id.wp_appointment_detail_item_container);
    }

    /**
     * Add the vitals section
     */
    private void addVitalsSection(LayoutInflater inflater, ViewGroup container) {
        Vitals vitals = pastAppointment.getVitals();

        // With a root and no attach flag, inflate attaches to the container and returns the
        // container itself. The lookups below therefore search all of visitSummaryLayout, which
        // works only while these ids appear once in it.
        View view = inflater.inflate(R.layout.wp_apt_pastappointment_vitals, container);
        TextView header = (TextView) view.findViewById(R.id.wp_appointment_past_vitals_header);
        header.setTextColor(SessionStore.getServerColor4());
        // The header's plural form follows the vitals count.
        header.setText(getResources().getQuantityString(R.plurals.wp_pastappointment_vitals, vitals.getCount()));

        TextView emptyView = (TextView) view.findViewById(R.id.PastAppointment_VitalsNoData);
        View vitalsLayout = view.findViewById(R.id.PastAppointment_Vitals);
        TextView bpText = (TextView) view.findViewById(R.id.PastAppointment_BPText);
        TextView pulseText = (TextView) view.findViewById(R.id.PastAppointment_PulseText);
        TextView tempText = (TextView) view.findViewById(R.id.PastAppointment_TempText);
        TextView respirationText = (TextView) view.findViewById(R.id.PastAppointment_RespirationText);
        TextView heightText = (TextView) view.findViewById(R.id.PastAppointment_HeightText);
        TextView weightText = (TextView) view.findViewById(R.id.PastAppointment_WeightText);

        // With data, the empty text is hidden and the readings grid shown. Without data, the grid
        // is hidden and the empty text is recolored, its visibility left as the layout sets it.
        if (vitals.hasData()) {
            emptyView.setVisibility(View.GONE);
            vitalsLayout.setVisibility(View.VISIBLE);

            vitalsLayout.setBackgroundColor(SessionStore.getServerColor6());

            bpText.setText(orNoReading(vitals.getBloodPressure()));
            pulseText.setText(orNoReading(vitals.getPulse()));
            // Temperature is formatted by UnitConverter first; a null or blank result still
            // becomes the no-reading text.
            tempText.setText(orNoReading(UnitConverter.formatTemperature(vitals.getTemperature())));
            respirationText.setText(orNoReading(vitals.getRespiration()));
            heightText.setText(orNoReading(vitals.getHeight()));
            weightText.setText(orNoReading(vitals.getWeight()));
        } else {
            vitalsLayout.setVisibility(View.GONE);
            emptyView.setTextColor(CompatUtils.getResourceColor(getResources(), R.color.wp_PastAppointments_VitalLabelsTextColor));
        }
    }

    private String orNoReading(String value) {
        // Null or whitespace-only readings become the localized no-reading text. getContext is
        // non-null here because populateViews returns early without a context.
        if (StringUtils.isNullOrWhiteSpace(value)) {
            return getContext().getString(R.string.wp_pastappointment_vital_noreading);
        }

        return value;
    }

    /**
     * Adds the Medications section to the scrolling content.
     */
    private void addMedicationsSection(LayoutInflater inflater, ViewGroup container, String header, List<Medication> medsList) {
        // With the medication-review feature off for the local user, no medications section is
        // added, not even its header.
        if (!SessionStore.indexHasFeature("MEDSREVIEW", SessionStore.getLocalUserIndex())) {
            return;
        }

        // If there are no duplicate meds, then just do the default medication section
        // Otherwise, add the duplicate meds tutorial
        if (!hasDuplicateMedication(medsList)) {
            // Without any duplicates the medications are shown like any other list section.
            addListSection(inflater, container, header, medsList);
        } else {
            // The duplicate layout carries its own header, warning text and item container, and is
            // added unattached to the container.
            View duplicateMedsTutorialView = inflater.inflate(R.layout.wp_apt_past_medications, container, false);

            // Add the tutorial meds section
            TextView headerView = (TextView) duplicateMedsTutorialView.findViewById(R.id.PastAppointment_MedicationsHeader);
            headerView.setText(header);
            headerView.setTextColor(SessionStore.getServerColor4());
            container.addView(duplicateMedsTutorialView);

            // Set the warning text
            TextView warningTextView = (TextView) duplicateMedsTutorialView.findViewById(R.id.wp_pastappointment_warningsholder);
            warningTextView.setText(R.string.wp_pastappointment_duplicatemedswarning);

            LinearLayout duplicateMedsItemContainer = (LinearLayout) duplicateMedsTutorialView.findViewById(R.id.wp_appointment_meds_item_container);

            // Add in each med
            for (int i = 0; i < medsList.size(); ++i) {
                if (i != 0) {
                    // add a separator before every item except the first one
                    duplicateMedsItemContainer.addView(inflater.inflate(R.layout.wp_thin_separator, container, false));
                }
                Medication medication = medsList.get(i);
                //Check if the medication item has a warning
                String item = medication.toString();
                if (medication.isDuplicate() && item.length() > 0) {
                    View warningContainer = inflater.inflate(R.layout.wp_apt_past_detail_item_warning, duplicateMedsItemContainer, false);
                    TextView warningTextItem = (TextView) warningContainer.findViewById(R.id.wp_PastAppointment_Section_Item_Warning_Text);
                    warningTextItem.setText(item);
                    duplicateMedsItemContainer.addView(warningContainer);
                } else  {
                    addDetailItem(inflater, duplicateMedsItemContainer, item);
                }
            }
        }
    }

    /**
     * This interface is used to notify a listening activity when the user has touched an AVS PDF
     */
    public interface AvsPdfClickListener {
        /**
         * The index is the PDF's position in getAvsPdfs, captured when its row was built.
         */
        void onPdfClicked(int index);
    }

    /**
     * Returns whether any medication in the list is flagged as a duplicate.
     */
    private boolean hasDuplicateMedication(@NonNull List<Medication> medicationList) {
        // Stops at the first duplicate; an empty list returns false.
        for (Medication medication : medicationList) {
            if (medication.isDuplicate()) {
                return true;
            }
        }
        return false;
    }
}
