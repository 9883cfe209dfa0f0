/*
 * Wraps a JSONObject and sends its string form as a UTF-8 JSON body; the text is never empty, so
 * requests that use it go out as POST.
 */
package com.fyber.fairbid.net.params;

import org.json.JSONObject;

public final class JsonRequestBody implements RequestBody {
	private JSONObject json;

	protected JsonRequestBody() {
		// no-op
	}

	public JsonRequestBody(JSONObject json) {
		this.json = json;
	}

	@Override
	public final String getBody() {
		return json.toString();
	}

	@Override
	public final String getContentType() {
		return "application/json; charset=UTF-8";
	}
}
