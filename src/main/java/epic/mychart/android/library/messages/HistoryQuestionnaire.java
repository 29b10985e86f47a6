/*
 * Adds no fields or behaviour to Questionnaire; it only gives the subclass its own Parcelable
 * CREATOR, so parcels come back as HistoryQuestionnaire and not as the base class.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.sharedmodel.Questionnaire;

/**
 * A history questionnaire the patient is asked to fill in, for example before an appointment. It
 * is read and parcelled as a questionnaire is.
 */
public class HistoryQuestionnaire extends Questionnaire {

    public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>() {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel in) {
            return new HistoryQuestionnaire(in);
        }

        @Override
        public HistoryQuestionnaire[] newArray(int size) {
            return new HistoryQuestionnaire[size];
        }
    };

    public HistoryQuestionnaire() {
    }

    /**
     * Reads the parcel entirely through the Questionnaire constructor, since the subclass has
     * nothing of its own to read.
     */
    protected HistoryQuestionnaire(Parcel in) {
        super(in);
    }
}
