/*
 * Holds one provider comment on a test result, filled either from XML by parseXml or from a
 * Parcel, and offers the provider photo to image loading through ImageReference. parseXml maps
 * child tags onto the setters, and getImageUrl chooses between the provider ID and the photo URL
 * to build an image address. writeToParcel and the Parcel constructor share a fixed field order,
 * with -1 standing for a missing date.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.images.ImageUrlBuilder;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a comment for a test result.
 *
 */
public class TestComment implements IParcelable, ImageReference {
    //The date the comment was provided
    private Date date;

    //The name of the provider who made the comment.
    private String providerName;

    //The photo url of the provider who made the comment.
    private String providerPhotoUrl;

    /**
     * Set only while parsing XML; getProviderId returns it through TextUtil.trimToEmpty, and
     * getImageUrl prefers it over the photo URL.
     */
    private String providerId;
    /**
     * Backs hasPhotoOnBlob and is set only from the HasProviderPhotoOnBlob tag.
     */
    private boolean hasProviderPhoto;

    //The text of the comment.
    private String text;

    //Who viewed this comment.
    private String viewedBy;

    //If the comment is viewed by someone, what is the date of that view.
    private Date viewedDate;
    /**
     * Passed along with the provider ID when a provider photo URL is built.
     */
    private OrganizationInfo organization;

    public static Parcelable.Creator<TestComment> creator = new Parcelable.Creator<TestComment>() {
        public TestComment createFromParcel(Parcel source) {
            return new TestComment(source);
        }

        @Override
        public TestComment[] newArray(int size) {
            return new TestComment[size];
        }
    };

    /**
     * Android finds the creator through the field named CREATOR; it holds the same instance as
     * creator.
     */
    public static final Parcelable.Creator<TestComment> CREATOR = creator;

    public TestComment() { }

    public TestComment(Parcel in) {
        // Dates travel as epoch milliseconds, with -1 meaning no date, matching what writeToParcel
        // writes.
        long time = in.readLong();
        if(time != -1) {
            date = new Date(time);
        }
        providerName = in.readString();
        providerPhotoUrl = in.readString();
        text = in.readString();
        viewedBy = in.readString();
        time = in.readLong();
        if(time != -1) {
            viewedDate = new Date(time);
        }
        organization = (OrganizationInfo)in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must stay in step with the Parcel constructor: date, provider name,
        // photo URL, text, viewed-by, viewed date, organization.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(providerName);
        dest.writeString(providerPhotoUrl);
        dest.writeString(text);
        dest.writeString(viewedBy);
        dest.writeLong(viewedDate == null ? -1 : viewedDate.getTime());
        dest.writeParcelable(organization, flags);
    }


    public String getText() {
        // Surrounding whitespace is trimmed here; text read from XML already has its carriage
        // returns removed.
        return text.trim();
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setViewedBy(String viewedBy) {
        this.viewedBy = viewedBy;
    }

    public Date getViewedDate() {
        return viewedDate;
    }

    public void setViewedDate(Date viewedDate) {
        this.viewedDate = viewedDate;
    }

    public String getProviderName() {
        return providerName;
    }
    public void setProviderName(String name) { providerName = name; }

    public String getProviderPhotoUrl() {return providerPhotoUrl;}
    public void setProviderPhotoUrl(String url) {providerPhotoUrl = url;};

    @Override
    public String getPhotoUrl(){
        return getProviderPhotoUrl();
    }

    @Override
    public boolean hasPhotoOnBlob(){
        return hasProviderPhoto;
    }

    private void setHasProviderPhoto(boolean hasProviderPhoto){
        this.hasProviderPhoto = hasProviderPhoto;
    }

    @Override
    public String getProviderId(){
        return TextUtil.trimToEmpty(providerId);
    }

    private void setProviderId(String pid){
        this.providerId = pid;
    }

    @Override
    public String getImageUrl() {
        // Example: a provider ID of " 42 " yields a provider photo URL for "42" with the
        // organization; an ID of only spaces counts as absent, so the photo URL is used instead;
        // with neither present the result is null.
        if(!StringUtils.isNullOrWhiteSpace(getProviderId())){
            return ImageUrlBuilder.buildProviderPhotoUrl(getProviderId(), getOrganization());
        } else if(!StringUtils.isNullOrWhiteSpace(getPhotoUrl())) {
            return ImageUrlBuilder.buildPhotoUrl(getPhotoUrl());
        } else {
            return null;
        }
    }

    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationInfo org) {
        organization = org;
    }

    @Override
    public void parseXml(XmlPullParser xml, String soapEndTag) throws XmlPullParserException, IOException {
        // Go to the next segment of the XML
        int eventType = xml.next();
        String tagName;

        // While the eventType is not the end tag of the object that is currently being created.
        while (XmlUtils.isNotEndTag(xml, eventType, soapEndTag)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = XmlUtils.getTagName(xml);
                    // Each recognised tag reads its element text with nextText; names match
                    // ignoring case, and unknown tags are left alone.
                    if (tagName.equalsIgnoreCase("Date")) {
                        setDate(DateFormatUtils.parseDate(xml.nextText()));
                    } else if (tagName.equalsIgnoreCase("ProviderName")) {
                        setProviderName(xml.nextText());
                    } else if (tagName.equalsIgnoreCase("ProviderPhotoURL")) {
                        setProviderPhotoUrl(xml.nextText());
                    } else if (tagName.equalsIgnoreCase("ProviderID")) {
                        setProviderId(xml.nextText());
                    } else if (tagName.equalsIgnoreCase("HasProviderPhotoOnBlob")) {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text, such as "1" or "yes", gives false.
                        setHasProviderPhoto(Boolean.valueOf(xml.nextText()));
                    } else if (tagName.equalsIgnoreCase("Text")) {
                        setText(TextUtil.removeCarriageReturns(xml.nextText()));
                    } else if (tagName.equalsIgnoreCase("ViewedBy")) {
                        setViewedBy(xml.nextText());
                    } else if (tagName.equalsIgnoreCase("ViewedDate")) {
                        setViewedDate(DateFormatUtils.parseDate(xml.nextText()));
                    }
                    break;
            }
            // Advances once per pass whatever the event type, so the loop ends when it reaches the
            // end tag named by soapEndTag.
            eventType = xml.next();
        }
    }
}
