/*
 * Hook that may rewrite a request's base URL before HttpClient builds the connection.
 */
package com.fyber.fairbid.net.intercept;

import java.util.Map;

public interface UrlInterceptor {
	String interceptUrl(
			String method,
			String url,
			Map<String, String> headers,
			Map<String, String> params,
			String body);
}
