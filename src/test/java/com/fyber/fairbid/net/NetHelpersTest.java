/*
 * Unit tests of the network helpers: UTF-8 stream reading, header flattening, URL building with
 * encoded parameters, the passthrough interceptor and the two request bodies.
 */
package com.fyber.fairbid.net;

import static org.junit.Assert.*;

import com.fyber.fairbid.internal.io.StreamUtils;
import com.fyber.fairbid.net.intercept.PassthroughInterceptor;
import com.fyber.fairbid.net.params.EmptyRequestBody;
import com.fyber.fairbid.net.params.JsonRequestBody;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class NetHelpersTest {
    @Test
    public void readStringDecodesUtf8AcrossChunks() throws Exception {
        // Each é is two bytes in UTF-8, so 700 of them make 1400 bytes, and any chunk boundary at
        // an odd byte splits a character; a null stream must read as the empty string.
        String text = new String(new char[700]).replace('\0', 'é');
        assertEquals(text, StreamUtils.readString(new ByteArrayInputStream(text.getBytes("UTF-8"))));
        assertEquals("", StreamUtils.readString(null));
    }

    @Test
    public void flattenHeadersJoinsValuesAndDropsStatusLine() {
        Map<String, List<String>> headers = new HashMap<>();
        // HttpURLConnection keys the status line under null; flattenHeaders must drop that entry
        // and join the other values with commas.
        headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        headers.put("Accept", Arrays.asList("a", "b"));
        assertEquals(Collections.singletonMap("Accept", "a,b"), UrlUtils.flattenHeaders(headers));
    }

    @Test
    public void buildUrlAppendsEncodedParamsAndSchemesRelative() throws Exception {
        // The space must become %20 rather than + and the & must become %26. A scheme-relative URL
        // takes the given https, while one with its own http keeps it. An existing query gets the
        // new parameter after &.
        Map<String, String> params = Collections.singletonMap("q", "a b&c");
        assertEquals("https://h.example/p?x=1&q=a%20b%26c",
                UrlUtils.buildUrl("//h.example/p?x=1", params, "https").toString());
        assertEquals("http://h.example/p?q=a%20b%26c",
                UrlUtils.buildUrl("http://h.example/p", params, "https").toString());
    }

    @Test
    public void interceptorAndBodies() throws Exception {
        // The passthrough interceptor returns the URL unchanged.
        assertEquals("http://h/", new PassthroughInterceptor().interceptUrl("GET", "http://h/", null, null, "x"));
        assertEquals("", new EmptyRequestBody().getBody());
        assertEquals("{}", new JsonRequestBody(new JSONObject()).getBody());
        assertEquals("{\"a\":1}", new JsonRequestBody(new JSONObject().put("a", 1)).getBody());
        // Both bodies report the JSON content type, even the empty body and one built from null.
        assertEquals("application/json; charset=UTF-8", new JsonRequestBody(null).getContentType());
        assertEquals("application/json; charset=UTF-8", new EmptyRequestBody().getContentType());
    }
}
