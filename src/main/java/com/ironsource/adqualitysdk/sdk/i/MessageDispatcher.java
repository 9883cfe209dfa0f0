/*
 * Queues JSON event payloads into a MainThread transport under keys formed by prepending a
 * per-instance prefix. Each public operation posts a UiTask to MainThread.handler() and does its
 * work when that task runs, so results reach callers through listener callbacks rather than return
 * values. sendEvent compares the transport's size for a prefixed key against a limit of 10000,
 * derives a storage key from the payload, logs through Reporter and stores the serialised JSON.
 * The optional follow-up Runnable is then posted through ThreadUtil, but not when the key is empty
 * or serialisation fails. subscribe reports the size under the bare prefix, loadResults fetches up
 * to count events under it, and sendReport asks the transport to send a payload's prefixed key.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDispatcher {
    /**
     * Shared static state, advanced modulo 128 by most methods, including those of the anonymous
     * tasks.
     */
    static int counter = 1;
    static int index;
    private static long seed = 3308126817847339707L;
    private final String id;
    /**
     * Prepended to every key this dispatcher hands to the transport, keeping its entries apart
     * from other prefixes.
     */
    private final String prefix;
    /**
     * Compared against transport.size results in sendEvent as an upper bound, not used as a time.
     */
    private final int timeoutMs;
    /**
     * Package-visible so that the anonymous UiTask classes can reach it.
     */
    final MainThread transport;

    public MessageDispatcher(String id, String prefix, MainThread transport) {
        this(id, prefix, transport, (byte) 0);
    }

    /**
     * The byte parameter only distinguishes this overload; the limit is fixed at 10000.
     */
    private MessageDispatcher(String id, String prefix, MainThread transport, byte unused) {
        this.prefix = prefix;
        this.timeoutMs = 10000;
        this.id = id;
        this.transport = transport;
    }

    /**
     * Rebuilt on every call as decoded literal, id, decoded literal; sendEvent passes it as the
     * first argument to each Reporter call.
     */
    final String getCacheKey() {
        String key = new StringBuilder()
                .append(decryptString("", TextUtils.indexOf("", "") + 29209).intern())
                .append(this.id)
                .append(decryptString("", (byte) KeyEvent.getModifierMetaStateMask() + 46142).intern())
                .toString();
        int i = index + 55;
        counter = i % 128;
        if (i % 2 != 0) {
            return key;
        }
        throw null;
    }

    public static JsonPayload wrap(JSONObject jsonObject) {
        JsonPayload jsonPayload = new JsonPayload(jsonObject);
        int i = index + 97;
        counter = i % 128;
        if (i % 2 != 0) {
            return jsonPayload;
        }
        throw null;
    }

    /**
     * Plain concatenation, so prefixKey("") yields the prefix alone, the namespace key used by
     * subscribe and loadResults; a null prefix would be appended as the text "null".
     */
    private String prefixKey(String str) {
        String result = new StringBuilder().append(this.prefix).append(str).toString();
        int i = index + 91;
        counter = i % 128;
        int i1 = i % 2;
        return result;
    }

    /**
     * Combines the payload's own key with the prefix, so a payload key "42" under prefix "ev_"
     * becomes "ev_42".
     */
    private String keyFor(JsonPayload jsonPayload) {
        int i = counter + 83;
        index = i % 128;
        int i1 = i % 2;
        String key = jsonPayload.getKey();
        if (i1 == 0) {
            String result = prefixKey(key);
            int i2 = index + 87;
            counter = i2 % 128;
            if (i2 % 2 != 0) {
                return result;
            }
            throw null;
        }
        prefixKey(key);
        throw null;
    }

    /**
     * Returns before the listener fires; onProgress is called later on the handler's thread with
     * the transport size for this prefix.
     */
    public final void subscribe(final ProgressListener progressListener) {
        MainThread.handler().post(new UiTask() {
            @Override
            public final void execute() {
                progressListener.onProgress(
                        MessageDispatcher.this.transport.size(MessageDispatcher.this.prefixKey("")));
            }
        });
        int i = counter + 121;
        index = i % 128;
        if (i % 2 == 0) {
            return;
        }
        throw null;
    }

    // Decodes an obfuscated string literal with the given key.
    private static String decryptString(String s, int key) {
        char[] chars = s != null ? s.toCharArray() : null;
        synchronized (DecodeState.lock) {
            DecodeState.key = key;
            char[] result = new char[chars.length];
            DecodeState.position = 0;
            while (true) {
                int position = DecodeState.position;
                if (position >= chars.length) {
                    return new String(result);
                }
                result[position] = (char) (chars[position] ^ DecodeState.key * position ^ seed);
                DecodeState.position++;
            }
        }
    }

    /**
     * The size check, key derivation and store all happen when the posted task runs, not at call
     * time, so the payload is read then.
     */
    public final void sendEvent(final JsonPayload jsonPayload, final Runnable runnable) {
        MainThread.handler().post(new UiTask() {
            private static char keyA = '\ufad8';
            private static int index;
            private static int counter = 1;
            private static char keyB = '\u44a9';
            private static char keyC = '\ucd17';
            private static char keyD = '\ud836';

            // Decodes an obfuscated string literal, two chars per block over 16 rounds.
            private static String decodePairs(String s, int length) {
                char[] chars = s != null ? s.toCharArray() : null;
                synchronized (StringDecoder.lock) {
                    char[] result = new char[chars.length];
                    StringDecoder.position = 0;
                    char[] pair = new char[2];
                    while (true) {
                        int position = StringDecoder.position;
                        if (position >= chars.length) {
                            return new String(result, 0, length);
                        }
                        pair[0] = chars[position];
                        pair[1] = chars[position + 1];
                        int sum = 58224;
                        for (int round = 0; round < 16; round++) {
                            pair[1] -= pair[0] + sum ^ (pair[0] << 4) + keyB ^ (pair[0] >>> 5) + keyA;
                            pair[0] -= pair[1] + sum ^ (pair[1] << 4) + keyC ^ (pair[1] >>> 5) + keyD;
                            sum -= 40503;
                        }
                        int target = StringDecoder.position;
                        result[target] = pair[0];
                        result[target + 1] = pair[1];
                        StringDecoder.position = target + 2;
                    }
                }
            }

            @Override
            public final void execute() {
                int i = index + 53;
                counter = i % 128;
                if (i % 2 != 0
                        ? MessageDispatcher.this.transport.size(MessageDispatcher.this.prefixKey(
                                decodePairs("", 1 - TextUtils.indexOf("", "")).intern()))
                                <= MessageDispatcher.this.timeoutMs
                        : MessageDispatcher.this.transport.size(MessageDispatcher.this.prefixKey(
                                decodePairs("", 0 << TextUtils.indexOf("", "")).intern()))
                                <= MessageDispatcher.this.timeoutMs) {
                    int i2 = counter + 69;
                    index = i2 % 128;
                    if (i2 % 2 != 0) {
                        TextUtils.isEmpty(MessageDispatcher.this.keyFor(jsonPayload));
                        throw null;
                    }
                    // An empty key means the payload cannot be stored, so the error is logged and
                    // the task returns without running the follow-up Runnable.
                    String key = MessageDispatcher.this.keyFor(jsonPayload);
                    if (TextUtils.isEmpty(key)) {
                        Reporter.logError(MessageDispatcher.this.getCacheKey(),
                                decodePairs("",
                                        12 - (ViewConfiguration.getScrollBarFadeDuration() >> 16)).intern(),
                                decodePairs("",
                                        TextUtils.indexOf("", '0', 0, 0) + 46).intern(), true);
                        return;
                    }
                    String json;
                    try {
                        // A payload that fails to serialise is dropped silently, again without
                        // running the follow-up.
                        json = jsonPayload.toJson().toString();
                    } catch (JSONException e) {
                        return;
                    }
                    // The JSON is logged before it is written, so it is reported even if the store
                    // then fails.
                    Reporter.logEvent(MessageDispatcher.this.getCacheKey(),
                            decodePairs("",
                                    (ViewConfiguration.getTapTimeout() >> 16) + 12).intern(),
                            decodePairs("",
                                    15 - (ViewConfiguration.getScrollBarSize() >> 8)).intern(), json, true);
                    MessageDispatcher.this.transport.store(key, json);
                    int i3 = index + 93;
                    counter = i3 % 128;
                    int i4 = i3 % 2;
                }
                // The follow-up is optional; null skips the post.
                Runnable next = runnable;
                if (next != null) {
                    int i2 = index + 5;
                    counter = i2 % 128;
                    int i3 = i2 % 2;
                    ThreadUtil.post(next);
                }
            }
        });
        int i = index + 23;
        counter = i % 128;
        if (i % 2 != 0) {
            return;
        }
        int i1 = 36 / 0;
    }

    /**
     * count is passed unchanged to transport.events together with the bare prefix, and the
     * returned list goes straight to the listener on the handler's thread.
     */
    public final void loadResults(final int count, final ResultsListener resultsListener) {
        MainThread.handler().post(new UiTask() {
            @Override
            public final void execute() {
                resultsListener.onResults(MessageDispatcher.this.transport.events(
                        MessageDispatcher.this.prefixKey(""), count));
            }
        });
        int i = index + 85;
        counter = i % 128;
        if (i % 2 != 0) {
            return;
        }
        throw null;
    }

    /**
     * Unlike sendEvent, no empty-key or size check is made before the transport is asked to send
     * the prefixed key.
     */
    public final void sendReport(final JsonPayload jsonPayload) {
        MainThread.handler().post(new UiTask() {
            @Override
            public final void execute() {
                MessageDispatcher.this.transport.send(MessageDispatcher.this.keyFor(jsonPayload));
            }
        });
        int i = counter + 47;
        index = i % 128;
        if (i % 2 == 0) {
            return;
        }
        int i1 = 40 / 0;
    }

    /**
     * Receives the transport size for the dispatcher's bare prefix.
     */
    public interface ProgressListener {
        void onProgress(int count);
    }

    /**
     * Receives the list that transport.events returns for the prefix and requested count.
     */
    public interface ResultsListener {
        void onResults(List<JsonPayload> results);
    }
}
