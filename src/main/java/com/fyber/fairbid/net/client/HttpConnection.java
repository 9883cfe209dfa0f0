/*
 * Runs one HTTP request, on the calling thread or on an executor, and passes the outcome to an
 * optional callback. HttpClient's request builder fills a ConnectionBuilder field by field, and
 * build() freezes those values into an HttpConnection. call() runs performRequest, which opens the
 * connection, sends headers, cookies and an optional UTF-8 body, stores any returned cookies and
 * lets the callback parse the body stream. execute then routes the built HttpResponse to onSuccess
 * or onError by status code. Failures inside performRequest become a response instead of being
 * thrown; only errors while closing streams escape.
 */
package com.fyber.fairbid.net.client;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.net.params.UserAgentProvider;
import com.fyber.fairbid.net.response.HttpResponse;
import com.fyber.fairbid.net.response.ResponseCallback;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

public final class HttpConnection<V> implements Callable<HttpResponse<V>> {

	/**
	 * Request task built from the parameters provided in the HttpClient class.
	 */

	private final URL url;
	private final String body;
	private final String contentType;
	private final Map<String, String> headers;
	private final ResponseCallback<V> callback;
	private final boolean includeCookies;
	private final UserAgentProvider userAgentProvider;
	/**
	 * The connection represents what is performed on the internal HTTP request to be made.
	 * <p>
	 * This is not part of the builder data, since its only purpose is to hold the HTTP connection.
	 */

	private HttpURLConnection connection;

	private HttpConnection(ConnectionBuilder<V> builder) {
		this.url = builder.url;
		this.body = builder.body;
		this.contentType = builder.contentType;
		// The builder's headers map is kept as the same instance, not a copy, so entries added to
		// the builder afterwards are seen by this connection.
		this.headers = builder.headers;
		this.callback = builder.callback;
		this.includeCookies = builder.includeCookies;
		this.userAgentProvider = builder.userAgentProvider;
	}

	@Override
	public HttpResponse<V> call() throws IOException {
		return execute();
	}

	/**
	 * this method will execute the request task that is being built and will return the response of the callback.
	 *
	 * @return the response callback with all the network response and the processed data from the callback
	 * @throws IOException in case a stream of the connection could not be closed
	 */
	private HttpResponse<V> execute() throws IOException {
		final HttpResponse<V> response = performRequest();

		if (callback != null) {
			try {
				// A 2xx status goes to onSuccess with the parsed data; any other code goes to
				// onError with the error text that performRequest read.
				if (response.statusCode >= 200 && response.statusCode < 300) {
					callback.onSuccess(response.statusCode, response.headers, response.data);
				} else {
					callback.onError(
							response.statusCode,
							response.headers,
							response.errorMessage,
							new Exception("Request was not successful")
					);
				}
			} catch (Exception e) {
				Logger.error("HttpConnection - An error occurred, aborting the request... - " + e.getMessage(), e);
				// If the callback itself throws, that failure is reported to the same callback as
				// a 404 with empty headers, and the original response is still returned.
				callback.onError(
						404,
						Collections.<String, List<String>>emptyMap(),
						"Error retrieving network response",
						e);
			}
		}

		return response;
	}

	private HttpResponse<V> performRequest() throws IOException {
		// Return an empty request in case there is an Exception with the URL
		if (url == null) {
			// A null URL means HttpClient could not build one, so no network call is made and the
			// response keeps the builder's default values.
			return new HttpResponse.ResponseBuilder<V>().build();
		}

		final HttpResponse.ResponseBuilder<V> builder = new HttpResponse.ResponseBuilder<V>();
		InputStream in = null;

		try {
			connection = (HttpURLConnection) url.openConnection();

			// Both timeouts are in milliseconds: 60000 ms allows 60 seconds to connect and another
			// 60 seconds between reads.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);

			if (userAgentProvider != null) {
				String userAgent = userAgentProvider.getUserAgent();
				// An empty agent, such as the one DefaultUserAgentProvider returns before SDK
				// initialization, adds no User-Agent header here.
				if (!TextUtils.isEmpty(userAgent)) {
					connection.setRequestProperty("User-Agent", userAgent);
				}
			}

			if (!TextUtils.isEmpty(contentType)) {
				connection.setRequestProperty("Content-Type", contentType);
			}

			for (Map.Entry<String, String> header : headers.entrySet()) {
				String value = header.getValue();
				// Null values are sent as empty strings, so each entry in the map still produces a
				// header.
				if (null == value) {
					value = "";
				}
				connection.addRequestProperty(header.getKey(), value);
			}

			final URL url = this.url;

			if (includeCookies) {
				// Load the cookies
				final String cookies = CookieManager.getInstance().getCookie(url.toString());
				// Cookies come from the shared WebView CookieManager, keyed by the full request
				// URL.
				if (!TextUtils.isEmpty(cookies)) {
					connection.addRequestProperty("Cookie", cookies);
				}
			}

			// Do the POST if needed
			if (!TextUtils.isEmpty(body)) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				// The fixed length must count UTF-8 bytes, not characters: a body of "é" is one
				// char but two bytes, and the writer below uses the same charset, so the two
				// counts match.
				connection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
				OutputStream out = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

				try {
					// Write the post body
					writer.write(body);
				} finally {
					// Closing the writer flushes the buffered text into the stream before the
					// response is read.
					writer.close();
					out.close();
				}
			}

			// Reading the header fields sends the request and waits for the reply, so the body
			// must already be written at this point.
			final Map<String, List<String>> headerFields = connection.getHeaderFields();
			final URL requestUrl = this.url;

			if (includeCookies) {
				// Store the cookies
				final List<String> cookies = new ArrayList<>();
				// Values from both Set-Cookie and Set-Cookie2 are saved against the request URL
				// before the status is checked, so error replies can still set cookies.
				cookies.addAll(getHeaderValues(headerFields, "Set-Cookie"));
				cookies.addAll(getHeaderValues(headerFields, "Set-Cookie2"));

				storeCookies(requestUrl, cookies);
			}

			// The status is stored before the body is opened. When getInputStream throws for an
			// error code, the catch below keeps this status and adds the error stream text.
			// Example: a 404 reply sets statusCode to 404 here, the input stream read then fails,
			// errorMessage is filled from the error stream, and execute calls onError with 404.
			builder.statusCode = connection.getResponseCode();
			builder.headers = headerFields;

			// Without a callback the body is never read and data stays unset.
			if (callback != null) {
				// A reply whose Content-Encoding list holds exactly "gzip" is wrapped in
				// GZIPInputStream, so the callback always reads plain bytes.
				final boolean isGzip = getHeaderValues(headerFields,
						"Content-Encoding").contains("gzip");

				in = isGzip ? new GZIPInputStream(connection.getInputStream()) :
						connection.getInputStream();

				builder.data = callback.process(in);
			}

			return builder.build();

		} catch (Exception e) {
			Logger.error("HttpConnection - There was an error with the connection - " + e.getMessage(), e);

			// A non-null connection means the request got far enough to open one; its error
			// stream, if present, becomes the error message.
			if (connection != null) {
				InputStream err = connection.getErrorStream();
				if (err != null) {
					try {
						// Load the error message
						builder.errorMessage = com.fyber.fairbid.internal.io.StreamUtils.readToString(err);
					} catch (IOException ex) {
						builder.errorMessage = ex.getMessage();
					} finally {
						err.close();
					}
				}
			} else {
				// The connection could not be opened
				builder.statusCode = 500;
				builder.errorMessage = "Unknown error";
			}

			return builder.build();
		} finally {
			// Closing the input and disconnecting happen on both the success and the failure path;
			// an IOException thrown while closing reaches the caller.
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Runs call() on the given executor; the Future yields the same response that execute returns.
	 */
	public final Future<HttpResponse<V>> submit(ExecutorService executor) {
		return executor.submit(this);
	}

	/**
	 * Returns an empty list for an absent header, so callers can use addAll or contains without
	 * checking for null.
	 */
	private static List<String> getHeaderValues(Map<String, List<String>> headers, String name) {
		final List<String> values = headers.get(name);
		return values != null ? values : Collections.<String>emptyList();
	}

	private static void storeCookies(URL url, List<String> cookies) {
		final CookieManager manager = CookieManager.getInstance();
		for (String cookie : cookies) {
			manager.setCookie(url.toString(), cookie);
		}

		// CookieManager.flush exists from Lollipop on; older devices persist cookies through
		// CookieSyncManager instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			manager.flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Fields are package-private and set directly by HttpClient's request builder; only the URL is
	 * fixed at construction, and it is null when URL building failed.
	 */
	public static final class ConnectionBuilder<T> {
		final URL url;
		String body;
		String contentType;
		Map<String, String> headers = new HashMap<>();
		ResponseCallback<T> callback;
		boolean includeCookies = false;
		UserAgentProvider userAgentProvider;

		ConnectionBuilder(URL url) {
			this.url = url;
		}

		/**
		 * Null or empty keys are dropped without error; a repeated key replaces the earlier value.
		 */
		final ConnectionBuilder<T> addHeader(String key, String value) {
			if (!TextUtils.isEmpty(key)) {
				headers.put(key, value);
			}
			return this;
		}

		final HttpConnection<T> build() {
			return new HttpConnection<>(this);
		}
	}
}
