/*
 * Reads the GetExtensibleLink reply. The link is stored trimmed, the link type is read from its
 * number or its name, and the allowed hosts are split from a comma-separated text; unknown
 * children are skipped.
 */
package epic.mychart.android.library.springboard;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The reply of Extensibility/GetExtensibleLink: the live link of an FDI feature, how to open it
 * and the hosts its web view may visit.
 */
public class GetExtensibleLinkResponse implements XmlParsable {

	/**
	 * How the link is opened: inside the app's web view, or handed to another app.
	 */
	public enum LinkType {
		Internal,
		External,
		Popup;

		/**
		 * @param text The link type as the server sends it: its number or its name.
		 * @return The link type; {@link #Internal} if the text names none.
		 */
		static LinkType fromServerValue(String text) {
			if (!TextUtil.isEmpty(text)) {
				String value = text.trim();
				for (LinkType type : values()) {
					// Matches the name ignoring case or the ordinal as digits. Example: "1" gives
					// External, "popup" gives Popup, and "5" matches nothing, so it falls through
					// to Internal.
					if (type.name().equalsIgnoreCase(value) || String.valueOf(type.ordinal()).equals(value)) {
						return type;
					}
				}
			}
			// Also covers empty or null text.
			return Internal;
		}
	}

	/**
	 * Null until a link or url element is read; whichever comes later wins.
	 */
	private String link;
	private LinkType linkType = LinkType.Internal;
	private final List<String> allowedHosts = new ArrayList<>();

	public GetExtensibleLinkResponse() {
	}

	@Override
	public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
		XmlUtils.readChildren(xpp, endTag, tag -> {
		    switch (tag) {
					case "link":
					case "url":
						link = xpp.nextText().trim();
						break;
					case "linktype":
						linkType = LinkType.fromServerValue(xpp.nextText());
						break;
					case "allowedhosts":
						// A comma-separated list, as custom features send it. Blank entries are dropped.
						for (String host : xpp.nextText().split(",")) {
							if (!TextUtil.isEmpty(host.trim())) {
								// Example: " a.org, ,b.org" gives a.org and b.org; the blank
								// middle entry is dropped and each host is trimmed.
								allowedHosts.add(host.trim());
							}
						}
						break;
					default:
						break;
		    }
		});
	}

	/**
	 * @return The link, or null if the server sent none.
	 */
	public String getLink() {
		return link;
	}

	/**
	 * Same as {@link #getLink()}.
	 */
	public String getUrl() {
		return getLink();
	}

	public LinkType getLinkType() {
		return linkType;
	}

	/**
	 * @return The hosts the link's web view may visit.
	 */
	public List<String> getAllowedHosts() {
		// Returns the live list, so changes by the caller reach this reply.
		return allowedHosts;
	}
}
