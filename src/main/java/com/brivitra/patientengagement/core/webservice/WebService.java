/*
 * Builds and carries one HTTP request, and receives its result. Callers chain setters for the URL,
 * parameters, headers, authorization, user agent and request and response processors, then call
 * run. run pushes the parameters into the request processor and hands this object to a
 * WebServiceTask as its task descriptor. The descriptor methods give the task the URL, headers,
 * body length, body content and query string, and take back the response through
 * handleResponseContent. handleResponseContent records the community link headers, then leaves
 * parsing to the response processor. onComplete and onError forward the outcome to whichever
 * listeners are set.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A standard webservice.
 *
 * @param <T> Type of response we're expecting.
 */

public class WebService<T> implements IWebService<T>, IWebServiceTaskDescriptor<T> {

    /**
     * Only the first value of this response header counts; it sets the refreshable-link flag when
     * it equals "true", ignoring case.
     */
    private static final String COMMUNITY_DXR_STATUS_HEADER_KEY = "COMMUNITY_HAS_DXR_LINK";

    /**
     * Its first value is split on the delimiter below, and each token other than the prefix
     * becomes one external organization.
     */
    private final String COMMUNITY_LINK_STATUS_HEADER_KEY = "COMMUNITY_LINK_STATUS";
    private final int COMMUNITY_LINK_STATUS_SUCCESS = 1;
    private final String COMMUNITY_LINK_STATUS_ORG_DELIMITER = "~";
    private final String COMMUNITY_LINK_STATUS_PREFIX = "X-Epic-H2G-CommunityLinkHeader";
    private String _authorization;
    private String _userAgent;
    private String _url;
    private HashMap<String, Object> _parameters;
    private HashMap<String, String> _headers;
    /**
     * Stays null until handleResponseContent runs, and is replaced on each response, so
     * getFailedOrganizations needs a response to have been handled first.
     */
    private List<PEOrganizationInfo> _externalOrganizations;
    /**
     * Changed only when the organization supports HAPPY_TOGETHER; otherwise it keeps its earlier
     * value, false by default.
     */
    private boolean _hasRefreshableOrganizationLink;

    private OnWebServiceCompleteListener<T> _onWebServiceCompleteListener;
    private OnWebServiceErrorListener _onWebServiceErrorListener;

    private IWebRequestProcessor _requestProcessor;
    private IWebResponseProcessor<T> _responseProcessor;

    /**
     * Both maps start empty, so addParameter and addHeader can put into them without null checks.
     */
    public WebService() {
        _parameters = new HashMap<>();
        _headers = new HashMap<>();
    }

    /**
     * Sets the listener to be called when the task gets a response from the webservice.
     * @param onWebServiceCompleteListener Listener to set
     */
    @Override
    public IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> onWebServiceCompleteListener) {
        _onWebServiceCompleteListener = onWebServiceCompleteListener;
        return this;
    }

    /**
     * Sets the listener that will receive errors from the task.
     * @param onWebServiceErrorListener Listener to set
     */
    @Override
    public IWebService<T> setErrorListener(OnWebServiceErrorListener onWebServiceErrorListener) {
        _onWebServiceErrorListener = onWebServiceErrorListener;
        return this;
    }

    /**
     * Called when a service is completed.
     * @param response Deserialized response info.
     */
    @Override
    public void onComplete(T response) {
        // With no listener set, the response is dropped without notice.
        if (_onWebServiceCompleteListener != null) {
            _onWebServiceCompleteListener.onWebServiceComplete(response);
        }
    }

    /**
     * Passes along errors to the error listener.
     * @param webServiceFailedException Exception describing the fauilure details.
     */
    @Override
    public void onError(WebServiceFailedException webServiceFailedException) {
        if (_onWebServiceErrorListener != null) {
            _onWebServiceErrorListener.onWebServiceError(webServiceFailedException);
        }
    }

    @Override
    public long getRequestLength() {
        // Delegates to the request processor, so one must be set before the task asks for the
        // length.
        return _requestProcessor.getRequestLength();
    }

    @Override
    public boolean hasPostBody() {
        return _requestProcessor.hasPostBody();
    }

    @Override
    public void populateRequestContent(OutputStream out) throws WebServiceFailedException {
        // The body bytes are written entirely by the request processor from the parameters given
        // to it in run.
        _requestProcessor.setPostContent(out);
    }

    @Override
    public void run() {

        // Must come before execute, so the processor has the parameters when the task asks for the
        // length, body or query string.
        setupRequestProcessor();
        new WebServiceTask<>().execute(new IWebServiceTaskDescriptor[]{this});

    }

    @Override
    public IWebService<T> addParameter(String key, Object value) {
        // A repeated key replaces the earlier value.
        _parameters.put(key, value);

        return this;
    }

    @Override
    public IWebService<T> addHeader(String key, String value) {
        // A header whose key or value is null or blank is skipped, so it is never sent.
        if (!StringUtils.isNullOrWhiteSpace(key) && !StringUtils.isNullOrWhiteSpace(value))
            _headers.put(key, value);

        return this;
    }

    @Override
    public HashMap<String, String> getRequestHeaders() {

        // Builds a new map on each call, with the standard headers first and the custom headers
        // after them, so a custom header of the same name wins. For example, addHeader("Accept",
        // "text/plain") replaces the response processor's MIME type.
        HashMap<String, String> headers = new HashMap<>();
        if (_requestProcessor != null) {
            headers.put("Content-type", _requestProcessor.getMimeType());
        }
        if (_responseProcessor != null) {
            headers.put("Accept", _responseProcessor.getMimeType());
        }
        if (_authorization != null) {
            headers.put("Authorization", _authorization);
        }
        if (_userAgent != null) {
            headers.put("User-Agent", _userAgent);
        }
        for (String key : _headers.keySet()) {
            headers.put(key, _headers.get(key));
        }

        return headers;
    }

    @Override
    public IWebService<T> setUrl(String url) {
        _url = url;
        return this;
    }

    @Override
    public String getUrl() {
        return _url;
    }

    @Override
    public IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor) {
        _requestProcessor = requestProcessor;
        return this;
    }

    protected void setupRequestProcessor() {
        // Without a request processor nothing is copied, and the parameters stay only in this
        // object.
        if (_requestProcessor != null && _parameters != null) {
            _requestProcessor.setRequestParameters(_parameters);
        }
    }

    @Override
    public IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor) {
        _responseProcessor = responseProcessor;
        return this;
    }

    /**
     * Sets the auth.
     * @param authorization Auth to set.
     */
    @Override
    public IWebService<T> setAuthorization(String authorization) {
        _authorization = authorization;
        return this;
    }

    @Override
    public T handleResponseContent(InputStream in, Map<String, List<String>> headerFields) throws WebServiceFailedException {
        // Reset on each response, so the list reflects only the latest headers.
        _externalOrganizations = new ArrayList<>();
        OrganizationContext context = ContextProvider.get().getContext();
        IPEOrganization organization = null;
        if (context != null) {
            organization = context.getOrganization();
        }

        // Header parsing is skipped entirely when there is no organization or it lacks
        // HAPPY_TOGETHER.
        if (organization != null && organization.isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER)) {
            List<String> communityLinkStatusValues = headerFields.get(COMMUNITY_LINK_STATUS_HEADER_KEY);
            if (communityLinkStatusValues != null && communityLinkStatusValues.size() > 0) {
                // For example, a value of prefix~A~B splits into three tokens; the prefix is
                // skipped, and A and B each become a PEOrganizationInfo.
                String[] results = communityLinkStatusValues.get(0).split(COMMUNITY_LINK_STATUS_ORG_DELIMITER);
                for (String result : results) {
                    if (!result.equals(COMMUNITY_LINK_STATUS_PREFIX)) {
                        _externalOrganizations.add(new PEOrganizationInfo(result));
                    }
                }
            }

            List<String> communityDxRStatusValues = headerFields.get(COMMUNITY_DXR_STATUS_HEADER_KEY);
            boolean hasRefreshableOrganizationLink = false;
            // A missing, empty or blank first value leaves the flag false.
            if (communityDxRStatusValues != null && communityDxRStatusValues.size() > 0
                    && !StringUtils.isNullOrWhiteSpace(communityDxRStatusValues.get(0))) {

                if (communityDxRStatusValues.get(0).equalsIgnoreCase("true")) {
                    hasRefreshableOrganizationLink = true;
                }
            }
            setHasRefreshableOrganizationLink(hasRefreshableOrganizationLink);
        }

        // The body is parsed by the response processor whether or not the feature branch ran.
        return _responseProcessor.getResponse(in, headerFields);
    }

    /**
     * The list of all organizations that are not linked in this WebService.
     *
     * @return List of failed organizations.
     */
    public List<PEOrganizationInfo> getFailedOrganizations() {

        // Keeps every organization whose link status is not 1, the success code; with no external
        // organizations, the list is empty.
        List<PEOrganizationInfo> failedOrganizations = new ArrayList<>();
        for (PEOrganizationInfo org : _externalOrganizations) {
            if (org.getLinkStatus() != COMMUNITY_LINK_STATUS_SUCCESS)
                failedOrganizations.add(org);
        }
        return failedOrganizations;
    }

    private void setHasRefreshableOrganizationLink(boolean hasRefreshableOrganizationLink) {
        _hasRefreshableOrganizationLink = hasRefreshableOrganizationLink;
    }

    public boolean hasRefreshableOrganizationLink() {
        return _hasRefreshableOrganizationLink;
    }

    /**
     * Sets the User Agent.
     * @param userAgent User Agent to set.
     */
    @Override
    public IWebService<T> setUserAgent(String userAgent) {
        _userAgent = userAgent;
        return this;
    }

    @Override
    public String getQueryParams() {
        // Delegates to the request processor, which must be set.
        return _requestProcessor.getQueryParams();
    }
}
