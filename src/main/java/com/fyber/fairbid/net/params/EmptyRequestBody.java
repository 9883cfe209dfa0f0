/*
 * Request body with no content; an empty body makes HttpClient choose GET.
 */
package com.fyber.fairbid.net.params;

public final class EmptyRequestBody implements RequestBody {
	@Override
	public final String getContentType() {
		return "application/json; charset=UTF-8";
	}

	@Override
	public final String getBody() {
		return "";
	}
}
