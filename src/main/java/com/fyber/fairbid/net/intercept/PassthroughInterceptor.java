/*
 * Default UrlInterceptor: ignores method, headers, params and body and returns the URL unchanged.
 */
package com.fyber.fairbid.net.intercept;

import java.util.Map;

public final class PassthroughInterceptor implements UrlInterceptor {
	@Override
	public final String interceptUrl(
			String method,
			String url,
			Map<String, String> headers,
			Map<String, String> params,
			String body) {
		return url;
	}
}
