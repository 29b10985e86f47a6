/*
 * Builds request URLs on DataManager.sFeedBaseUrl, sends them through RpcJavaClient, and turns XML
 * replies into lists with the ws parsers. The specialty list and time-slot reads go through doGet
 * and return null when the request or the parsing fails. The image call only assembles a URL and
 * never contacts the server. The hold request posts a form body built by mimicPostString and
 * returns the raw response text.
 */
package com.pririza.android.web;

import android.content.Context;
import android.util.Log;

import com.pririza.android.ws.DoctorSpecialtyEntry;
import com.pririza.android.ws.NovantDoctorSpecialtyXmlParser;
import com.pririza.android.ws.NovantSingleTagXmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParserException;

public class NovantMobileService {
	private static final String TAG = "ws.NovantMobileService";
	
	private Context context = null;

	/**
	 * Creates a new instance on every call, so a Context set on one instance is not seen by
	 * another.
	 */
	public static NovantMobileService getInstance() {
		NovantMobileService mobileService = new NovantMobileService();

		return mobileService;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ArrayList<DoctorSpecialtyEntry> getDoctorCategoryList() {

		// The URL already carries its query string, so doGet is passed null and appends nothing.
		String mRpcUrl = DataManager.sFeedBaseUrl + "DesktopModules/Provider_PPF/MobileSvc.aspx?mid=36082&specialtylist=y";

		RpcJavaClient rpc = new RpcJavaClient(mRpcUrl);
		String xmlResp = rpc.doGet(null);
		// doGet yields null on a non-200 status or an I/O error; otherwise it joins the reply's
		// lines with no separators.
		if (xmlResp == null) {
			return null;
		}

		NovantDoctorSpecialtyXmlParser parser = new NovantDoctorSpecialtyXmlParser();

		List<DoctorSpecialtyEntry> findresults = null;
		try {
			findresults = parser
					.parse(new ByteArrayInputStream(xmlResp.getBytes()));

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			// Parse failures are logged and returned as null, the same as a failed request, so
			// callers cannot tell the two apart.
			findresults = null;
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage());
			findresults = null;
		}

		return (ArrayList<DoctorSpecialtyEntry>) findresults;
	}

	public ArrayList<String> getHoldMyPlaceTimeList(String facilityID) {

		String mRpcUrl = null;

		mRpcUrl = DataManager.sFeedBaseUrl + "desktopmodules/provider_waittimes/feed.aspx";

		RpcJavaClient rpc = new RpcJavaClient(mRpcUrl);
		// The base URL has no "?", so doGet starts the query with "?" and form-encodes the values
		// as UTF-8. For example, a waitTimeCode of "A 1" is sent as "waitTimeCode=A+1". The order
		// of the two pairs follows HashMap iteration.
		Map<String, String> params = new HashMap<String, String>();
		params.put("typ", "availableTimes");
		params.put("waitTimeCode", facilityID);
		String xmlResp = rpc.doGet(params);
		if (xmlResp == null) {
			return null;
		}

		NovantSingleTagXmlParser parser = new NovantSingleTagXmlParser();

		List<String> timeSlotsResults = null;
		try {
			timeSlotsResults = parser.parseSingleTag(
					new ByteArrayInputStream(xmlResp.getBytes()), "time");

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			timeSlotsResults = null;
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage());
			timeSlotsResults = null;
		}

		return (ArrayList<String>) timeSlotsResults;
	}

	public String getImageUrl(String imageName, String imageHeight) {

		String mRpcUrl = DataManager.sFeedBaseUrl + "DesktopModules/Provider_PPF/getImage.aspx?mid=36082";

		RpcJavaClient rpc = new RpcJavaClient(mRpcUrl);

		Map<String, String> params = new HashMap<String, String>();
		params.put("tw", imageHeight);
		params.put("img", imageName);

		String imageURL = null;
		try {
			// Only builds a string, and since the base URL already holds "?mid=36082", the pairs
			// are joined with "&". For example, imageName "a.jpg" and imageHeight "120" give the
			// base plus "&tw=120&img=a.jpg", in HashMap order. The result is null only when
			// UnknownHostException is caught.
			imageURL = rpc.createImageUrl(params);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return imageURL;
	}

	public String postHoldMyPlace(final String[] postParams)
			throws UnsupportedEncodingException {
		String resultString = null;

		String mRpcUrl = DataManager.sFeedBaseUrl + "DesktopModules/Provider_PPF/MobileSvc.aspx";

		Log.d(TAG, "Posting to Hold My Place URL " + mRpcUrl);

		RpcJavaClient rpc = new RpcJavaClient(mRpcUrl);
		// postParams needs at least 14 entries, mapped by position 0 to 13 onto the named fields;
		// a shorter array throws ArrayIndexOutOfBoundsException.
		Map<String, String> params = new HashMap<String, String>(16);
		params.put("moduleID", "31178");
		params.put("reservationTime", postParams[0]);
		params.put("newPatient", postParams[1]);
		params.put("reasonForVisit", postParams[2]);
		params.put("firstName", postParams[3]);
		params.put("middleInitial", postParams[4]);
		params.put("lastName", postParams[5]);
		params.put("emailAddress", postParams[6]);
		params.put("zipCode", postParams[7]);
		params.put("dateOfBirth", postParams[8]);
		params.put("gender", postParams[9]);
		params.put("phoneNumber", postParams[10]);
		params.put("contactName", postParams[11]);
		params.put("hasPrimaryCareDoctor", postParams[12]);
		params.put("locationID", postParams[13]);
		params.put("postType", "HoldMyPlace");

		// Logs the key names only; the values are not written to the log.
		Log.d(TAG, "HMP Post Params: " + params.keySet());

		String postParamsString = mimicPostString(params);
		// doPost sends postParamsString as the request body and returns the reply with "\n" after
		// each line, or null after an I/O error.
		resultString = rpc.doPost(params, postParamsString);

		return resultString;

	}

	private String mimicPostString(Map<String, String> mmparams) {

		// join the parameters as key=value pairs separated by "&"
		StringBuffer paramBuff = new StringBuffer();
		// Values are appended without URL encoding, and pair order follows the map's iteration.
		// For {a=1, b=x} the result is "a=1&b=x" or "b=x&a=1", and an empty map gives "".
		Iterator<Entry<String, String>> iter = mmparams.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> nexty = iter.next();

			// The separator goes before every pair except the first, so the result has no leading
			// or trailing "&".
			if (paramBuff.length() > 0) {
				paramBuff.append("&");
			}
			paramBuff.append(nexty.getKey());
			paramBuff.append("=");
			paramBuff.append(nexty.getValue());
		}
		return paramBuff.toString();

	}

}
