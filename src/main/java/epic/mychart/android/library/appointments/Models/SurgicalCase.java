/*
 * Models a surgical case read from XML and moved through Android Parcels. parse fills two dates,
 * free-text time and instruction fields, a questionnaire address, and the procedure and
 * questionnaire lists, accepting alternate tag names for several fields. Dates go through
 * Offer.readDate, so ISO 8601 is tried before the other server styles. The Parcel constructor
 * reads back the nine values in exactly the order writeToParcel writes them, with Long.MIN_VALUE
 * marking a missing date.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * A surgical case of an upcoming hospital admission: its time, procedures, instructions and questionnaires.
 */
public class SurgicalCase implements IParcelable {

    public static final Parcelable.Creator<SurgicalCase> CREATOR = new Parcelable.Creator<SurgicalCase>() {
        @Override
        public SurgicalCase createFromParcel(Parcel in) {
            return new SurgicalCase(in);
        }

        @Override
        public SurgicalCase[] newArray(int size) {
            return new SurgicalCase[size];
        }
    };

    /**
     * The day of the surgery and the exact case time are separate fields, and either may be null
     * when its element is absent.
     */
    private Date mSurgeryDate;
    private Date mCaseTime;
    private String mCaseTimeText;
    private String mTimeOfDay;
    private String mPatientInstructions;
    private String mHtmlPatientInstructions;
    private String mQuestionnaireUrl;
    /**
     * Both lists are final and are returned live by their getters; parse clears them before
     * refilling.
     */
    private final List<SurgicalProcedure> mProcedures = new ArrayList<>();
    private final List<Questionnaire> mQuestionnaires = new ArrayList<>();

    public SurgicalCase() {
    }

    protected SurgicalCase(Parcel in) {
        long surgeryDateTime = in.readLong();
        // Long.MIN_VALUE means no date; any other value, even 0, becomes a Date that many
        // milliseconds from the epoch.
        mSurgeryDate = surgeryDateTime == Long.MIN_VALUE ? null : new Date(surgeryDateTime);
        long caseTimeTime = in.readLong();
        mCaseTime = caseTimeTime == Long.MIN_VALUE ? null : new Date(caseTimeTime);
        mCaseTimeText = in.readString();
        mTimeOfDay = in.readString();
        mPatientInstructions = in.readString();
        mHtmlPatientInstructions = in.readString();
        mQuestionnaireUrl = in.readString();
        // The lists are read after the five strings, matching the write order.
        in.readTypedList(mProcedures, SurgicalProcedure.CREATOR);
        in.readTypedList(mQuestionnaires, Questionnaire.CREATOR);
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "surgerydate":
                case "date":
                    // Both date tags go through Offer.readDate, and a later one overwrites an
                    // earlier one, so a case element with both date and surgerydate keeps
                    // whichever came last.
                    mSurgeryDate = Offer.readDate(xpp.nextText());
                    break;
                case "casetime":
                case "casetimeiso":
                    mCaseTime = Offer.readDate(xpp.nextText());
                    break;
                case "casetimetext":
                    mCaseTimeText = xpp.nextText();
                    break;
                case "timeofday":
                case "surgerytimeofday":
                    mTimeOfDay = xpp.nextText();
                    break;
                case "patientinstructions":
                case "patientinstruction":
                    // patientinstructions and patientinstruction both feed the plain-text field;
                    // the HTML form is kept separately under its own tag.
                    mPatientInstructions = xpp.nextText();
                    break;
                case "htmlpatientinstructions":
                    mHtmlPatientInstructions = xpp.nextText();
                    break;
                case "questionnaireurl":
                    mQuestionnaireUrl = xpp.nextText();
                    break;
                case "procedures":
                    // Cleared first, so a repeated procedures element replaces the list instead of
                    // appending to it; questionnaires below follow the same rule.
                    mProcedures.clear();
                    mProcedures.addAll(XmlUtils.parseList(xpp, "SurgicalProcedure", tag, SurgicalProcedure.class).getItems());
                    break;
                case "questionnaires":
                    mQuestionnaires.clear();
                    mQuestionnaires.addAll(XmlUtils.parseList(xpp, "Questionnaire", tag, Questionnaire.class).getItems());
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The day of the surgery.
     */
    public Date getSurgeryDate() {
        return mSurgeryDate;
    }

    /**
     * The scheduled time of the case, or null.
     */
    public Date getCaseTime() {
        return mCaseTime;
    }

    /**
     * The time of the case as text, when there is no exact time.
     */
    public String getCaseTimeText() {
        return mCaseTimeText;
    }

    /**
     * The instructions for the patient.
     */
    public String getPatientInstructions() {
        return mPatientInstructions;
    }

    /**
     * The instructions as HTML.
     */
    public String getHtmlPatientInstructions() {
        return mHtmlPatientInstructions;
    }

    /**
     * The web address of the case's questionnaires.
     */
    public String getQuestionnaireUrl() {
        return mQuestionnaireUrl;
    }

    /**
     * The case's procedures.
     */
    public List<SurgicalProcedure> getProcedures() {
        return mProcedures;
    }

    /**
     * The case's questionnaires.
     */
    public List<Questionnaire> getQuestionnaires() {
        return mQuestionnaires;
    }
    /**
     * The part of day of the surgery (for example "AM"); never null.
     */
    public String getTimeOfDayText() {
        return mTimeOfDay == null ? "" : mTimeOfDay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as Long.MIN_VALUE, the marker that the Parcel constructor turns
        // back into null.
        dest.writeLong(mSurgeryDate == null ? Long.MIN_VALUE : mSurgeryDate.getTime());
        dest.writeLong(mCaseTime == null ? Long.MIN_VALUE : mCaseTime.getTime());
        dest.writeString(mCaseTimeText);
        dest.writeString(mTimeOfDay);
        dest.writeString(mPatientInstructions);
        dest.writeString(mHtmlPatientInstructions);
        dest.writeString(mQuestionnaireUrl);
        // The typed lists are written last, so changing this order means changing the Parcel
        // constructor too.
        dest.writeTypedList(mProcedures);
        dest.writeTypedList(mQuestionnaires);
    }
}
