package com.pririza.android.web;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;

/**
 * Wraps one fixed base URL. Its methods log errors and return null rather than throw them.
 */
public class RpcJavaClient {
	private final String mRpcUrl;

	private static final String TAG = "RpcJavaClient";

	public RpcJavaClient(String rpcUrl) {
		mRpcUrl = rpcUrl;
	}

	/**
	 * Returns the body with its line breaks removed, because readLine drops them and none are
	 * added back. Returns null on any non-200 status or IOException.
	 */
	public String doGet(Map<String, String> params) {

		Date now = new Date();
		long time = now.getTime();

		StringBuilder getUrl = new StringBuilder(mRpcUrl);

		HttpURLConnection connection = null;
		boolean initialParam = true;

		// Check to see if a question mark is already in the URL
		if (mRpcUrl.contains("?")) {
			initialParam = false;
		}

		// add the parameters to the get URL
		if (params != null) {
			getUrl.append(getHttpParams(params, initialParam));
		}

		String urlString = getUrl.toString();

		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/xml");

			int responseCode = connection.getResponseCode();
			String status = "Response Code ";
			Log.v(status, " " + connection.getResponseCode());

			// Only 200 counts as success. Every other code, including other 2xx codes, returns
			// null.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				StringBuffer strBuff = new StringBuffer();
				while ((line = br.readLine()) != null) {

					strBuff.append(line);
				}
				br.close();
				return strBuff.toString();
			} else {
				Log.v(TAG, " doGet request failed");

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Prefixes "?" only when the base URL has none. For example, base "x.aspx?mid=1" with {typ=a
	 * b} gives "&typ=a+b". Values are form-encoded as UTF-8, so spaces become "+". A null value throws
	 * NullPointerException.
	 */
	private String getHttpParams(Map<String, String> params, boolean initialParam) {
		StringBuilder query_string = new StringBuilder();
		for (String key : params.keySet()) {
			// - check if this is the first param, then append "?" in front of
			// it
			if (initialParam) {
				query_string.append("?");
				initialParam = false;
			} else {
				// use this as the appender when not the first param
				query_string.append("&");
			}

			query_string.append(key);
			query_string.append("=");
			String paramVal = params.get(key);
			try {
				query_string.append(URLEncoder.encode(paramVal, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}

		}
		return query_string.toString();
	}

	private String createExceptionResponse(String exText) {
		StringBuilder respString = new StringBuilder("<Error>");
		respString.append(exText);
		respString.append("</Error>");

		return respString.toString();
	}

	/**
	 * Uses the same query building as doGet but makes no connection and only returns the URL
	 * string.
	 */
	public String createImageUrl(Map<String, String> params)
			throws UnknownHostException {
		String imageUrl = null;

		Date now = new Date();
		long time = now.getTime();

		StringBuilder getUrl = new StringBuilder(mRpcUrl);

		boolean initialParam = true;

		// Check to see if a questionmark is already in the URL
		if (mRpcUrl.contains("?")) {
			initialParam = false;
		}

		// add the parameters to the get url
		if (params != null) {
			getUrl.append(getHttpParams(params, initialParam));
		}

		String urlString = getUrl.toString();

		imageUrl = urlString;

		return imageUrl;
	}

	/**
	 * Sends urlParameters as the body and returns the reply with each line ending in "\n". Returns
	 * null on IOException, which getInputStream throws for error statuses.
	 */
	public String doPost(Map<String, String> params, String urlParameters)
			throws UnsupportedEncodingException {

		String responseText = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(mRpcUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			// getBytes uses the platform default charset.
			wr.write(urlParameters.getBytes());
			wr.flush();
			wr.close();

			// Get Response
			InputStream is = connection.getInputStream();
			try {
				String line;
				StringBuffer strBuff = new StringBuffer();

				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));

				while ((line = br.readLine()) != null) {
					strBuff.append(line + "\n");
				}

				responseText = strBuff.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseText;
	}

}
