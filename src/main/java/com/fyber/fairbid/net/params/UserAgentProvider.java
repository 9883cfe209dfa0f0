/*
 * Source of the User-Agent that HttpConnection adds to each request; an empty value adds none.
 */
package com.fyber.fairbid.net.params;

public interface UserAgentProvider {
	String getUserAgent();
}
