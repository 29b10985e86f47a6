package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.IXmlParsable;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ParcelablePagedResult;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The TestResultDetail class derives from the TestResultHeader class and contains the details of a
 * test result.
 */
public class TestResultDetail extends TestResultHeader implements IInlineEducationSource, IParcelable, IXmlParsable {

    private ParcelablePagedResult<TestComment> comments;
    private ParcelablePagedResult<TestComponent> components;
    private boolean hasScans;
    private ParcelablePagedResult<TestScan> scans;
    private boolean isEcg;
    private String impression;
    private String htmlNarrativeImpression;
    private String resultNote;
    private String narrative;
    private ParcelablePagedResult<MessageRecipient> recipients;
    private boolean showFlag;


    private ParcelablePagedResult<TestTranscription> transcriptions;
    private ParcelablePagedResult<TestTranscription> htmlTranscriptions;
    private ParcelablePagedResult<TestResultAddenda> addenda;
    private ParcelablePagedResult<TestResultAddenda> htmlAddenda;

    private boolean hasRtfComponents;
    private boolean hasEducationSource;

    private ParcelablePagedResult<TestSpecimen> specimens;

    private String fdiId;


    /**
     * Every list starts as an empty page so that sections missing from the XML or parcel leave an
     * empty list in place of null.
     */
    public TestResultDetail(){
        comments = new ParcelablePagedResult<>(0);
        components = new ParcelablePagedResult<>(0);
        recipients = new ParcelablePagedResult<>(0);
        transcriptions = new ParcelablePagedResult<>(0);
        htmlTranscriptions = new ParcelablePagedResult<>(0);
        addenda = new ParcelablePagedResult<>(0);
        htmlAddenda = new ParcelablePagedResult<>(0);
        specimens = new ParcelablePagedResult<>(0);
        scans = new ParcelablePagedResult<>(0);


    }

    /**
     * Rebuilds the object from a parcel written by writeToParcel. Every read must happen in the
     * same order and with the same type as the matching write, because a Parcel has no field
     * names; one slip shifts every later value.
     */
    public TestResultDetail(Parcel in){
        // Runs the default constructor first so each list starts empty, then each is replaced by
        // the one read from the parcel.
        this();

        comments = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));
        components = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));
        // The length must equal the array written in writeToParcel, which is currently five flags;
        // readBooleanArray throws when the lengths differ. A new flag needs the length, the index
        // and the writer changed together.
        boolean[] data = new boolean[5];
        in.readBooleanArray(data);
        hasScans = data[0];
        isEcg = data[1];
        showFlag = data[2];
        hasRtfComponents = data[3];
        hasEducationSource = data[4];
        impression = in.readString();
        narrative = in.readString();
        htmlNarrativeImpression = in.readString();
        recipients = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));

        resultNote = in.readString();
        transcriptions = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));
        htmlTranscriptions = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));
        addenda = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));
        htmlAddenda = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));
        // These three preview values are inherited from the header and travel between the addenda
        // and the specimens, so they must stay in this position on both sides.
        previewBody = in.readString();
        previewName = in.readString();
        previewProviderPhotoUrl = in.readString();
        specimens = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));
        fdiId = in.readString();
        scans = new ParcelablePagedResult<>(in.readBundle(getClass().getClassLoader()));




    }

    public static final Parcelable.Creator<TestResultDetail> CREATOR = new Parcelable.Creator<TestResultDetail>() {
        @Override public TestResultDetail createFromParcel(Parcel in) {
            return new TestResultDetail(in);
        }

        @Override public TestResultDetail[] newArray(int size) {
            return new TestResultDetail[size];
        }
    };

    /**
     * No file descriptors are written, so the contents mask is zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format read back by the Parcel constructor; keep both methods in
        // step when adding, removing or reordering a field.
        dest.writeBundle(comments.toBundle());
        dest.writeBundle(components.toBundle());
        // Flag order here fixes the indices read back: hasScans 0, isEcg 1, showFlag 2,
        // hasRtfComponents 3, hasEducationSource 4.
        dest.writeBooleanArray(new boolean[]{hasScans, isEcg, showFlag, hasRtfComponents, hasEducationSource});
        dest.writeString(impression);
        dest.writeString(narrative);
        dest.writeString(htmlNarrativeImpression);
        dest.writeBundle(recipients.toBundle());

        dest.writeString(resultNote);
        dest.writeBundle(transcriptions.toBundle());
        dest.writeBundle(htmlTranscriptions.toBundle());
        dest.writeBundle(addenda.toBundle());
        dest.writeBundle(htmlAddenda.toBundle());
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeBundle(specimens.toBundle());
        dest.writeString(fdiId);
        dest.writeBundle(scans.toBundle());

    }

    /**
     * Sets the current object's fields to ones parsed from the specified XML.
     *
     * @param xml The parser to read from.
     * @param tagName The name of the tag enclosing the section to parse.
     */
    @Override
    public void parseXml(XmlPullParser xml, String tagName) throws XmlPullParserException, IOException {
        // Steps past the opening tag of the section so the loop starts at its first child.
        int event = xml.next();
        while (XmlUtils.isInSection(xml, event, tagName)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased before matching, so "ResultNote" and "resultnote" both
                // land on the same case. Tags without a case are skipped.
                String name = TextUtil.toLowerSafe(XmlUtils.readTagName(xml));

                switch (name) {
                    case "name":
                        setName(xml.nextText());
                        break;
                    case "objectid":
                        setObjectId(xml.nextText());
                        break;
                    case "dat":
                        setDate(xml.nextText());
                        break;
                    case "isabnormal":
                        setAbnormal(Boolean.parseBoolean(xml.nextText()));
                        break;
                    case "isresulttimenull":
                        setResultTimeNull(Boolean.parseBoolean(xml.nextText()));
                        break;
                    case "orderedby":
                        setOrderedBy(xml.nextText());
                        break;
                    case "read":
                        setRead(Boolean.parseBoolean(xml.nextText()));
                        break;
                    case "resultdate":
                        setResultDate(DateFormatUtils.parseDate(xml.nextText()));
                        break;
                    case "status":
                        setStatus(xml.nextText());
                        break;
                    case "comments":
                        // parseList consumes the whole section, down to its closing tag, and
                        // replaces any list set earlier.
                        comments = XmlUtils.parseList(xml, "Comment", "Comments", TestComment.class);
                        break;
                    case "components":
                        components = XmlUtils.parseList(xml, "Component", "Components", TestComponent.class);
                        break;
                    case "hasscans":
                        hasScans = Boolean.parseBoolean(xml.nextText());
                        break;
                    case "impression":
                        // Carriage returns are stripped from the plain-text fields. The HTML
                        // impression below is kept exactly as received.
                        impression = TextUtil.removeCarriageReturns(xml.nextText());
                        break;
                    case "isecg":
                        isEcg = Boolean.parseBoolean(xml.nextText());
                        break;
                    case "narrative":
                        narrative = TextUtil.removeCarriageReturns(xml.nextText());
                        break;
                    case "recipients":
                        recipients = XmlUtils.parseList(xml, "WPMessageRecipient", "Recipients", MessageRecipient.class);
                        break;
                    case "resultnote":
                        resultNote = TextUtil.removeCarriageReturns(xml.nextText());
                        break;
                    case "showflag":
                        showFlag = Boolean.parseBoolean(xml.nextText());
                        break;
                    case "transcriptions":
                        transcriptions = XmlUtils.parseList(xml, "Transcription", "Transcriptions", TestTranscription.class);
                        break;
                    case "htmltranscriptions":
                        // Uses the same item tag as the plain transcriptions; only the closing
                        // section tag differs, so the two lists stay separate.
                        htmlTranscriptions = XmlUtils.parseList(xml, "Transcription", "HtmlTranscriptions", TestTranscription.class);
                        break;
                    case "addenda":
                        addenda = XmlUtils.parseList(xml, "Addendum", "Addenda", TestResultAddenda.class);
                        break;
                    case "htmladdenda":
                        // Shares the "Addendum" item tag with the plain addenda and is told apart
                        // only by its closing section tag.
                        htmlAddenda = XmlUtils.parseList(xml, "Addendum", "HtmlAddenda", TestResultAddenda.class);
                        break;
                    case "previewbody":
                        setPreviewBody(xml.nextText());
                        break;
                    case "previewname":
                        setPreviewName(xml.nextText());
                        break;
                    case "previewproviderphotourl":
                        setPreviewProviderPhotoUrl(xml.nextText());
                        break;
                    case "hasrtfcomponents":
                        hasRtfComponents = Boolean.parseBoolean(xml.nextText());
                        break;
                    case "htmlnarrativeimpression":
                        htmlNarrativeImpression = xml.nextText();
                        break;
                    case "specimens":
                        specimens = XmlUtils.parseList(xml, "Specimen", "Specimens", TestSpecimen.class);
                        break;
                    case "fdiid":
                        fdiId = xml.nextText();
                        break;
                    case "scans":
                        // The hasScans flag is read from its own tag and is not derived from this
                        // list, so the two can disagree.
                        scans = XmlUtils.parseList(xml, "Scan", "Scans", TestScan.class);
                        break;
                    case "haseducationsource":
                        hasEducationSource = Boolean.parseBoolean(xml.nextText());
                        break;

                }
            }

            event = xml.next(); // advances the parser
        }
    }


    /**
     * Returns a list of the test comments.
     *
     * @return A list of the test comments.
     */
    public PagedResult<TestComment> getComments() {
        return comments;
    }

    /**
     * Returns a list of the test components.
     *
     * @return A list of the test components.
     */
    public PagedResult<TestComponent> getComponents() {
        return components;
    }

    /**
     * Indicates whether the test has scans.
     *
     * @return True if the test has any scans; false otherwise.
     */
    public boolean hasScans() {
        return hasScans;
    }

    /**
     * Returns the html impression of the test result.
     *
     * @return The html impression of the test result.
     */
    public String getHtmlNarrativeImpression() {
        return htmlNarrativeImpression;
    }

    /**
     * Returns the impression of the test result.
     *
     * @return The impression of the test result.
     */
    public String getImpression() {
        return impression;
    }

    /**
     * Determines if this is an ECG test result.
     *
     * @return True if this is an ECG test result; false otherwise.
     */
    public boolean isEcg() {
        return isEcg;
    }

    /**
     * Returns the narrative of the test result.
     *
     * @return The narrative of the test result.
     */
    public String getNarrative() {
        return narrative;
    }

    /**
     * Returns a list of the users to whom this test result was sent.
     *
     * @return A list of the users to whom this test result was sent.
     */
    public PagedResult<MessageRecipient> getRecipients() {
        return recipients;
    }

    /**
     * Returns the result note.
     *
     * @return Returns the result note.
     */
    public String getResultNote() {
        return resultNote;
    }

    /**
     * Determines if the test has any transcriptions.
     *
     * @return True if the test has at least one transcription and a non-empty/non-whitespace string
     *         has been provided as its text value; false otherwise.
     */
    public boolean hasTranscriptionText() {
        // Returns true at the first transcription whose text is not null, empty or whitespace. A
        // list with items that are all blank counts as having no text.
        if (transcriptions != null && transcriptions.hasItems()) {
            Iterable<TestTranscription> transcriptionIterable = transcriptions.getItems();
            for (TestTranscription transcription : transcriptionIterable) {
                if(!StringUtils.isNullOrWhiteSpace(transcription.getText()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns a list of the html test transcriptions.
     *
     * @return A list of the html test transcriptions.
     */
    public PagedResult<TestTranscription> getHtmlTranscriptions() {
        return htmlTranscriptions;
    }

    /**
     * Determines if the test has any html transcriptions.
     *
     * @return True if the test has at least one html transcription and a non-empty/non-whitespace string
     *         has been provided as its text value; false otherwise.
     */
    public boolean hasHtmlTranscriptionText() {
        // Same rule as hasTranscriptionText, applied to the HTML transcriptions.
        if (htmlTranscriptions != null && htmlTranscriptions.hasItems()) {
            Iterable<TestTranscription> transcriptionIterable = htmlTranscriptions.getItems();
            for (TestTranscription transcription : transcriptionIterable) {
                if(!StringUtils.isNullOrWhiteSpace(transcription.getText()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns a list of the test addenda.
     *
     * @return A list of the test addenda.
     */
    public PagedResult<TestResultAddenda> getAddenda() {
        return addenda;
    }
    /**
     * Determines if the test has any addenda.
     *
     * @return True if the test has at least one addendum and a non-empty/non-whitespace string has
     *         been provided as its text value; false otherwise.
     */
    public boolean hasAddendaText() {
        // True only when at least one addendum has text that is not null, empty or whitespace.
        if (addenda != null && addenda.hasItems()) {
            Iterable<TestResultAddenda> addendumIterable = addenda.getItems();
            for (TestResultAddenda addendum : addendumIterable) {
                if(!StringUtils.isNullOrWhiteSpace(addendum.getText()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns a list of the html test addenda.
     *
     * @return A list of the html test addenda.
     */
    public PagedResult<TestResultAddenda> getHtmlAddenda() {
        return htmlAddenda;
    }
    /**
     * Determines if the test has any html addenda.
     *
     * @return True if the test has at least one html addendum and a non-empty/non-whitespace string has
     *         been provided as its text value; false otherwise.
     */
    public boolean hasHtmlAddendaText() {
        // Same rule as hasAddendaText, applied to the HTML addenda.
        if (htmlAddenda != null && htmlAddenda.hasItems()) {
            Iterable<TestResultAddenda> addendumIterable = htmlAddenda.getItems();
            for (TestResultAddenda addendum : addendumIterable) {
                if(!StringUtils.isNullOrWhiteSpace(addendum.getText()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns a list of the test specimens.
     *
     * @return A list of the test specimens.
     */
    public PagedResult<TestSpecimen> getSpecimens() {
        return specimens;
    }

    /**
     * Passes the organization down to each comment as well as to the header. Components, scans and
     * the other lists are not updated.
     */
    @Override
    public void setOrganization(OrganizationInfo organization) {
        super.setOrganization(organization);

        // The null check guards a comments list replaced by parsing; the constructors never leave
        // it null.
        if (getComments() != null) {
            for(TestComment comment : getComments().getItems()){
                comment.setOrganization(organization);
            }
        }
    }

    public String getFdiId() {
        return fdiId;
    }

    public PagedResult<TestScan> getScans() {
        return scans;
    }

    @Override
    public boolean hasEducationSource() {
        return hasEducationSource;
    }

    @NonNull
    @Override
    public InlineEducationType getInlineEducationContext() {
        // Test results always report the lab-results education context, whatever kind of test this
        // is.
        return InlineEducationType.LAB_RESULTS;
    }

    @NonNull
    @Override
    public String getInlineEducationContextID() {
        // The inherited id of this result is the key used to look up its education content.
        return getId();
    }
}
