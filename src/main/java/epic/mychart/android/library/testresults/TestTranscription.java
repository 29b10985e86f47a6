/*
 * Adds only its own Parcelable CREATOR to TestResultAddenda, so unparcelling rebuilds a
 * TestTranscription rather than the parent type. All fields and parsing come from the parent.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The transcribed text of a test result. It is read and parcelled as an addendum is.
 */
public class TestTranscription extends TestResultAddenda
{
    public static final Parcelable.Creator<TestTranscription> CREATOR = new Parcelable.Creator<TestTranscription>()
    {
        @Override
        public TestTranscription createFromParcel(Parcel in)
        {
            return new TestTranscription(in);
        }

        @Override
        public TestTranscription[] newArray(int size)
        {
            return new TestTranscription[size];
        }
    };

    public TestTranscription()
    {
    }

    protected TestTranscription(Parcel in)
    {
        // Delegates all reading to the parent constructor, which must stay in step with the
        // parent's writeToParcel.
        super(in);
    }
}
