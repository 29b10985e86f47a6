package epic.mychart.android.library.springboard;

import android.os.AsyncTask;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static service calls. Every callback may be null, in which case results are dropped.
 */
public final class FeatureService {
	interface CustomFeaturesCallback {
		void onFeaturesLoaded(PagedResult<CustomFeature> result);

		void onError(ServiceResponse response);
	}

	public interface ExtensibleLinkCallback {
		void onGetExtensibleLink(GetExtensibleLinkResponse response);

		void onFailGetExtensibleLink(ServiceResponse errorResponse);
	}

	public interface CustomLinksCallback {
		void onLinksLoaded(PagedResult<CustomFeature> result);

		void onError(ServiceResponse response);
	}

	/**
	 * Fetches the custom features, dropping the invalid ones.
	 *
	 * @param callback A callback that will be notified when response is received from the server.
	 */
	static void fetchCustomFeatures(final CustomFeaturesCallback callback) {
		ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
			@Override
			public void onSuccess(String response) {
				PagedResult<CustomFeature> customFeatures = XmlUtils.parsePagedResult(response, "Feature",
						CustomFeature.class);

				// Remove the invalid features.
				for (int i = customFeatures.getItems().size() - 1; i >= 0; --i) {
					if (!customFeatures.getItems().get(i).isValid()) {
						customFeatures.getItems().remove(i);
					}
				}

				if (callback != null) {
					callback.onFeaturesLoaded(customFeatures);
				}
			}

			@Override
			public void onError(ServiceResponse response) {
				if (callback != null) {
					callback.onError(response);
				}
			}
		};

		String locale = LocaleUtil.getLocaleString();

		// An empty locale is sent as "default".
		if (TextUtil.isEmpty(locale)) {
			locale = "default";
		}

		ServiceRequest<String> request = new ServiceRequest<>(responseCallback);
		request.setVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);

		request.execute("customFeatures", -1,
				new String[]{"Android", locale});
	}

	/**
	 * Fetches the custom links.
	 *
	 * @param callback A callback that will be notified when response is received from the server.
	 */
	public static void fetchCustomLinks(final CustomLinksCallback callback) {
		ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
			@Override
			public void onSuccess(String response) {
				PagedResult<CustomFeature> customFeatures = XmlUtils.parsePagedResult(response, "Link",
						CustomFeature.class);
				if (callback != null) {
					callback.onLinksLoaded(customFeatures);
				}
			}

			@Override
			public void onError(ServiceResponse response) {
				if (callback != null) {
					callback.onError(response);
				}
			}
		};

		String locale = LocaleUtil.getLocaleString();

		if (TextUtil.isEmpty(locale)) {
			locale = "default";
		}

		ServiceRequest<String> request = new ServiceRequest<>(responseCallback);
		request.setVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);

		request.execute("customLinks", -1,
				new String[]{"Android", locale});
	}

	/**
	 * Fetches the URL of the current account for the given ID.
	 *
	 * @param linkId           The Id of the link to fetch.
	 * @param contextItems     List of ContextItem to send up to GetExtensibleLink service.
	 * @param callback         Callback to call when get extensible link request returns
	 * @param organizationInfo The OrganizationInfo for the organization the link is meant for; may be null.
	 */
	static void fetchExtensibleLinkForUser(String linkId, ExtensibleLinkCallback callback,
			List<ContextItem> contextItems, OrganizationInfo organizationInfo) {
		requestExtensibleLink(SessionStore.getCurrentAccount(), linkId, contextItems, callback,
				organizationInfo);
	}

	/**
	 * Fetches the URL of the given patient for the given ID.
	 *
	 * @param linkId           The Id of the link to fetch.
	 * @param contextDictionary String, String dictionary of contexts to send up to GetExtensibleLink service.
	 * @param callback         Callback to call when get extensible link request returns
	 * @return The async task that will run this request.
	 */
	public static AsyncTask fetchExtensibleLink(IWPPatient patient, String linkId, Map<String, String> contextDictionary,
			ExtensibleLinkCallback callback, OrganizationInfo organizationInfo) {
		List<ContextItem> contextList = null;
		if (contextDictionary != null && !contextDictionary.isEmpty()) {
			contextList = new ArrayList<>();
			for (Map.Entry<String, String> entry : contextDictionary.entrySet()) {
				// Every entry gets the same type value. A null or empty map yields a null list,
				// which is sent as an empty ContextDictionary.
				ContextItem item = new ContextItem("1", entry.getKey(), entry.getValue());
				contextList.add(item);
			}
		}
		return requestExtensibleLink(patient, linkId, contextList, callback, organizationInfo);
	}

	/**
	 * Fetches the URL of the given patient for the given ID.
	 *
	 * @param linkId           The Id of the link to fetch.
	 * @param contextItems     List of ContextItem to send up to GetExtensibleLink service.
	 * @param callback         Callback to call when get extensible link request returns
	 * @param organizationInfo The OrganizationInfo for the organization the link is meant for; may be null.
	 * @return The async task that will run this request.
	 */
	public static AsyncTask requestExtensibleLink(IWPPatient patient, String linkId, List<ContextItem> contextItems,
			final ExtensibleLinkCallback callback, final OrganizationInfo organizationInfo) {
		ResponseCallback<String> linkCallback = new ResponseCallback<String>() {
			@Override
			public void onSuccess(String response) {
				if (callback != null) {
					// The response is parsed only when a callback will receive it.
					GetExtensibleLinkResponse linkResponse = XmlUtils
							.parseObject(response, "GetExtensibleLinkResponse", GetExtensibleLinkResponse.class);
					// A reply without a link is reported as a failure with a blank
					// ServiceResponse.
					if (!TextUtil.isEmpty(linkResponse.getLink())) {
						callback.onGetExtensibleLink(linkResponse);
					} else {
						callback.onFailGetExtensibleLink(new ServiceResponse());
					}
				}
			}

			@Override
			public void onError(ServiceResponse response) {
				if (callback != null) {
					callback.onFailGetExtensibleLink(response);
				}
			}
		};

		ServiceRequest<String> request = new ServiceRequest<>(linkCallback);
		request.setVersion(ServiceRequest.ServiceVersion.MyChart_2016_Service);

		// If building the body throws, execute is never called, and the returned request was not
		// started.
		try {
			request.execute("Extensibility/GetExtensibleLink", buildExtensibleLinkRequest(linkId, contextItems,
					organizationInfo), SessionStore.indexOfAccount(patient));
		} catch (IOException e) {
			if (callback != null) {
				callback.onFailGetExtensibleLink(new ServiceResponse(e));
			}
		}
		return request;
	}

	/**
	 * fdiIDType and serverUniqueID are always sent empty. ContextDictionary is always present,
	 * even with no items. IsExternal and OrgID appear only for an external organization that has
	 * an id.
	 */
	private static String buildExtensibleLinkRequest(String linkId, List<ContextItem> contextItems,
			OrganizationInfo organizationInfo) throws IOException {
		XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2016_Service);
		builder.begin();
		String container = "GetExtensibleLinkRequest";

		builder.startElement(container);

		builder.addElement("fdiID", linkId);
		builder.addElement("fdiIDType", "");
		builder.addElement("serverUniqueID", "");

		String contexts = "ContextDictionary";
		String context = "ContextItem";
		builder.startElement(contexts);
		if (contextItems != null) {
			for (ContextItem item : contextItems) {
				builder.startElement(context);
				builder.addElement("Type", item.getType());
				builder.addElement("Name", item.getName());
				builder.addElement("Value", item.getValue());
				builder.endElement(context);
			}
		}
		builder.endElement(contexts);

		if (organizationInfo != null && organizationInfo.getExternal() && organizationInfo.getId() != null) {
			builder.addElement("IsExternal", "true");
			builder.addElement("OrgID", organizationInfo.getId());
		}

		builder.endElement(container);
		builder.end();
		return builder.toString();
	}
}
