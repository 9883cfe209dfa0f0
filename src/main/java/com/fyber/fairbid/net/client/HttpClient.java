package com.fyber.fairbid.net.client;

import android.text.TextUtils;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.net.UrlUtils;
import com.fyber.fairbid.net.intercept.PassthroughInterceptor;
import com.fyber.fairbid.net.intercept.UrlInterceptor;
import com.fyber.fairbid.net.params.DefaultUserAgentProvider;
import com.fyber.fairbid.net.params.EmptyRequestBody;
import com.fyber.fairbid.net.params.RequestBody;
import com.fyber.fairbid.net.params.UserAgentProvider;
import com.fyber.fairbid.net.response.ResponseCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The central point for holding the static values needed for the HTTP requesting to be able to work.
 * <p>
 * This class reads all the properties passed to its request builder and turns them into
 * an {@link HttpConnection} ready to be executed.
 */
public final class HttpClient {

	private static final RequestBody defaultBody = new EmptyRequestBody();
	private static final UserAgentProvider defaultUserAgentProvider = new DefaultUserAgentProvider();
	private static final Map<String, String> emptyParams = Collections.emptyMap();
	private static final Map<String, String> emptyHeaders = Collections.emptyMap();

	/**
	 * Every request built afterwards shares this interceptor. The setter rejects null, so build()
	 * can call it without a check.
	 */
	private static UrlInterceptor requestInterceptor = new PassthroughInterceptor();

	public static void setRequestInterceptor(UrlInterceptor interceptor) {
		if (interceptor == null) {
			throw new IllegalArgumentException("Interceptor cannot be null");
		} else {
			requestInterceptor = interceptor;
		}
	}

	public static <V> RequestBuilder<V> newRequest(String baseUrl) {
		return new RequestBuilder<V>(baseUrl);
	}

	/**
	 * The builder for the HTTP requests. This is the object that is responsible for
	 * constructing the HttpConnection which will perform the actual connection with
	 * the server.
	 *
	 * @param <V> the type of object to be returned once the request is complete.
	 */

	public final static class RequestBuilder<V> {
		private final String url;
		/**
		 * By default there is no body, so the request is a GET with the text/plain type below.
		 * Calling body() replaces both.
		 */
		private RequestBody body = defaultBody;
		private String contentType = "text/plain; charset=UTF-8";
		private String scheme = "https";
		/**
		 * The default is an immutable empty map. Assign a new map instead of adding entries to it.
		 */
		public Map<String, String> params = emptyParams;
		private boolean includeExtras = false;
		private Map<String, String> headers = emptyHeaders;
		public ResponseCallback<V> callback;
		private UserAgentProvider userAgentProvider = defaultUserAgentProvider;

		private RequestBuilder(String baseUrl) {
			this.url = baseUrl;
		}

		public final RequestBuilder<V> body(RequestBody body) {
			this.body = body;
			this.contentType = body.getContentType();
			return this;
		}

		/**
		 * Defines the callback to be processed once the request is finished.
		 * This object will be used as the entry point to an interface, which will provide the returned
		 * data and will allow the developer to process the information.
		 *
		 * @param callback the callback to be used for parsing
		 * @return this builder, for further editing of the connection properties
		 */
		public final RequestBuilder<V> callback(ResponseCallback<V> callback) {
			this.callback = callback;
			return this;
		}

		public final HttpConnection<V> build() {
			// The params are copied so the extras entry never lands in the caller's map or in the
			// immutable default.
			final HashMap<String, String> combinedParams = new HashMap<>(this.params);

			if (includeExtras) {
				combinedParams.put("extras", Utils.computeExtras(url + "?" + params));
			}

			// A non-empty body turns the request into a POST
			String body = this.body.getBody();
			String method = TextUtils.isEmpty(body) ? "GET" : "POST";

			// Only the returned URL is used. The interceptor does receive the same combinedParams
			// that are appended below, so any change it makes to that map reaches the request.
			String interceptedUrl = requestInterceptor.interceptUrl(
					method,
					this.url,
					this.headers,
					combinedParams,
					body
			);

			switch (method) {
				case "GET":
					Logger.debug("HttpClient" + String.format(" - HTTP %s %s?%s",
							method,
							interceptedUrl,
							combinedParams));
					break;
				case "POST":
					Logger.debug("HttpClient" + String.format(" - HTTP %s %s\n%s\n%s", method, interceptedUrl, combinedParams, body));
					break;
				default:
					Logger.debug("HttpClient - Unsupported method - " + method);
					break;
			}

			// Parse the URL for the connection
			URL url;
			try {
				// Params go into the query string for POST requests too.
				url = UrlUtils.buildUrl(interceptedUrl, combinedParams, scheme);
			} catch (MalformedURLException e) {
				// A connection with a null URL makes no network call and answers with an empty
				// response.
				return new HttpConnection.ConnectionBuilder<V>(null).build();
			}

			Logger.automation("HttpClient - " + method + ": " + url.toString());

			HttpConnection.ConnectionBuilder<V> connectionBuilder = new HttpConnection.ConnectionBuilder<V>(url);
			RequestBody requestBody = this.body;
			connectionBuilder.body = requestBody.getBody();
			connectionBuilder.contentType = requestBody.getContentType();
			// The builder's type is what gets sent: the body's own type after body(), otherwise
			// text/plain.
			connectionBuilder.contentType = this.contentType;
			connectionBuilder.addHeader("Accept-Encoding", "gzip");
			// These are added after the gzip default, so a caller's Accept-Encoding header
			// replaces it.
			connectionBuilder.headers.putAll(this.headers);
			connectionBuilder.includeCookies = true;
			connectionBuilder.callback = this.callback;
			connectionBuilder.userAgentProvider = userAgentProvider;

			// Test environments can ask for a mocked ad network response
			String mockResponseId = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.response");
			if (!TextUtils.isEmpty(mockResponseId)) {
				// This is added last, so it overrides a caller header with the same name.
				connectionBuilder.addHeader("mockadnetworkresponseid", mockResponseId);
			}

			return connectionBuilder.build();
		}
	}
}
