/*
 * A request's payload as text, with the content type sent along with it.
 */
package com.fyber.fairbid.net.params;

public interface RequestBody {
	String getBody();

	String getContentType();
}
