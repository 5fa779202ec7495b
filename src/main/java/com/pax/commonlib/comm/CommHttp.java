/*
 * Sends HTTP GET and POST requests through the Apache HttpClient and returns the raw HttpResponse.
 * Each request builds a new client with HTTP/1.1, a connect timeout and socket timeout in
 * milliseconds, an 8192-byte socket buffer and redirect following. Headers set through setHeaders
 * are added to every later request. Any failure is reported as a CommException with the GET or
 * POST code.
 */
package com.pax.commonlib.comm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CommHttp {
	private HttpClient httpClient = null;
	private Context context;
	/**
	 * Kept by reference; changes made to the map after setHeaders show up in later requests.
	 */
	private HashMap<String, String> headers;

	private static final int CON_TIMEOUT_DEFAULT = 20 * 1000;
	private static final int TX_TIMEOUT_DEFAULT = 20 * 1000;
	private int conTimeout = CON_TIMEOUT_DEFAULT;
	private int transTimeout = TX_TIMEOUT_DEFAULT;
	private static final int SOCK_BUFFER_SIZE_DEFAULT = 1024 * 8;

	public CommHttp(Context context) {
		this.context = context;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public CommHttp(Context context, int conTimeout, int transTimeout) {
		this.context = context;
		this.conTimeout = conTimeout;
		this.transTimeout = transTimeout;
	}

	/**
	 * Called on every get and post, so changes to the timeout fields would apply to the next
	 * request.
	 */
	private HttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();

		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParameters, conTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, transTimeout);
		HttpConnectionParams.setSocketBufferSize(httpParameters,
				SOCK_BUFFER_SIZE_DEFAULT);
		HttpClientParams.setRedirecting(httpParameters, true);

		return new DefaultHttpClient(httpParameters);
	}

	public HttpResponse get(String url, String params) throws CommException {
		try {
			httpClient = getHttpClient();
			HttpGet httpGet = new HttpGet();
			if (params != null) {
				httpGet.setURI(new URI(url + "?" + params));
			} else {
				httpGet.setURI(new URI(url));
			}
			if (headers != null) {
				for (String key : headers.keySet()) {
					httpGet.setHeader(key, headers.get(key));
				}
			}
			// The response comes back with its entity unread, so the caller reads and releases it.
			return httpClient.execute(httpGet);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(CommException.COMM_ERR_HTTP_GET);
		}
	}

	public HttpResponse post(String url, byte[] data) throws CommException {
		try {
			httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			if (headers != null) {
				for (String key : headers.keySet()) {
					httpPost.setHeader(key, headers.get(key));
				}
			}
			// The body length is taken from the array; a null data array fails here and is
			// reported as COMM_ERR_HTTP_POST.
			HttpEntity requestEntity = new InputStreamEntity(new ByteArrayInputStream(
					data), data.length);
			httpPost.setEntity(requestEntity);
			return httpClient.execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(CommException.COMM_ERR_HTTP_POST);
		}
	}
}
