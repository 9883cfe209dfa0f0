/*
 * Builds key-value parameter maps that describe mediation requests, auction results, network
 * instances and server responses, and sends them as named events. The builders are layered:
 * baseSdkParams supplies the SDK session id and a timestamp, buildRequestParams adds the request's
 * identifiers on top, and the placement, PMN and instance builders add network fields. Each report
 * method picks one of these maps, adds its own keys such as latency or an error message, and
 * passes the result to EventSender.send. Some events also carry a PmnEvent made from HTTP response
 * headers. A lazily created singleton holds the helper and the sender, while the report and
 * builder methods that are static need no instance.
 */
package com.fyber.fairbid.mediation.reporting;

import android.text.TextUtils;

import com.fyber.fairbid.http.request.AdResponse;
import com.fyber.fairbid.http.request.HttpResponse;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PmnEvent;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.AuctionResult;
import com.fyber.fairbid.sdk.placements.NetworkInstance;
import com.fyber.fairbid.net.UrlUtils;
import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.h.b_2;
import com.fyber.inneractive.sdk.h.h;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class MediationReporter {
    /**
     * Created at most once, inside getInstance under the class lock.
     */
    private static MediationReporter instance;
    private final Utils.Helper helper;
    private final EventSender sender;

    private MediationReporter(EventSender sender, Utils.Helper helper) {
        this.sender = sender;
        this.helper = helper;
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create
     * an instance.
     */
    public static synchronized MediationReporter getInstance() {
        if (null == instance) {
            instance = new MediationReporter(new EventSender(), new Utils.Helper());
        }
        return instance;
    }

    /**
     * Passes a null model, so instance_id and ad_unit_id go out as JSON null, and the adapter
     * fields are filled only when adapter is non-null.
     */
    public final void reportFailure(NetworkAdapter adapter, MediationRequest request, String error) {
        reportResponseFailure(null, adapter, request, error);
    }

    public final void reportResponseFailure(NetworkModel model, NetworkAdapter adapter,
                                            MediationRequest request, String error) {
        Map<String, Object> params = buildPmnParams(model, adapter, request);
        params.put("error_message", error);
        // Sent without a PmnEvent, as are the other PMN and TPN reports here.
        EventSender.send(h.AUCTION_PMN_RESPONSE_FAILURE, params, null);
    }

    public final void reportLoadError(NetworkModel model, NetworkAdapter adapter,
                                      MediationRequest request, long latency, String error) {
        Map<String, Object> params = buildPmnParams(model, adapter, request);
        // The latency is stored as given; no unit conversion happens here.
        params.put("latency", latency);
        params.put("error_message", error);
        EventSender.send(h.PMN_LOAD_ERROR, params, null);
    }

    /**
     * Reports a TPN fetch that ended without fill.
     *
     * @param request   mediation request the fetch belongs to
     * @param tpn       network instance that was fetched
     * @param timeframe latency of the fetch
     */
    public static void reportTpnNoFill(MediationRequest request, NetworkInstance tpn, long timeframe) {
        Map<String, Object> params = buildRequestParams(request);
        // The instance keys and the request keys do not overlap, so putAll only adds fields and
        // overrides none.
        params.putAll(buildInstanceParams(tpn));
        params.put("latency", timeframe);
        EventSender.send(h.FAIRBID_TPN_FETCH_NOFILL, params, null);
    }

    /**
     * Reports a TPN fetch that timed out.
     *
     * @param request   mediation request the fetch belongs to
     * @param tpn       network instance that was fetched
     * @param timeframe latency of the fetch
     */
    public static void reportTpnTimeout(MediationRequest request, NetworkInstance tpn, long timeframe) {
        // Same parameter shape as reportTpnNoFill; only the event type differs.
        Map<String, Object> params = buildRequestParams(request);
        params.putAll(buildInstanceParams(tpn));
        params.put("latency", timeframe);
        EventSender.send(h.FAIRBID_TPN_FETCH_TIMEOUT, params, null);
    }

    /**
     * Builds the request parameters together with the refresh interval.
     *
     * @param request mediation request to describe
     * @return event parameters
     */
    public static Map<String, Object> baseParams(MediationRequest request) {
        Map<String, Object> params = buildRequestParams(request);
        // The refresh interval is read straight from the request and boxed into the map.
        params.put("refresh_interval", request.refreshInterval);
        return params;
    }

    /**
     * Builds the placement parameters together with the age and, for non-banner ads, the latency.
     *
     * @param place    auction result to describe
     * @param latency  latency of the ad
     * @param position age of the ad
     * @return event parameters
     */
    public final Map<String, Object> buildAdParams(final AuctionResult place, final long latency, final long position) {
        Map<String, Object> params = buildPlacementParams(place);
        params.put("age", position);
        // Banner placements never get a latency key; interstitial and rewarded ones do.
        if (place.placement.adType != Constants.AdType.BANNER) {
            params.put("latency", latency);
        }
        return params;
    }


    /**
     * Always writes all four network keys, using null when the model or adapter is absent, so the
     * receiving side sees the keys either way. Unlike demandSourceName, the demand source here
     * always gets the _bidder suffix, without checking isBidder.
     */
    public static Map<String, Object> buildPmnParams(final NetworkModel model, final NetworkAdapter adapter, final MediationRequest request) {
        Map<String, Object> params = buildRequestParams(request);
        if (null != model) {
            params.put("instance_id", model.instanceId);
            // The ad unit id is turned into text, for example 42 becomes "42".
            params.put("ad_unit_id", String.valueOf(model.adUnitId));
        } else {
            params.put("instance_id", null);
            params.put("ad_unit_id", null);
        }
        if (null != adapter) {
            params.put("demand_source", adapter.getCanonicalName() + "_bidder");
            params.put("demand_source_version", adapter.getMarketingVersion());
        } else {
            params.put("demand_source", null);
            params.put("demand_source_version", null);
        }
        return params;
    }

    /**
     * Builds the request parameters of an auction result, adding the winning network when there is one.
     *
     * @param place auction result to describe
     * @return event parameters
     */
    public static Map<String, Object> buildPlacementParams(AuctionResult place) {
        Map<String, Object> params = buildRequestParams(place.request);
        // When the auction did not succeed, no instance or demand source keys are added at all, so
        // they are absent rather than null.
        if (place.isSuccess()) {
            NetworkResult result = place.networkResult;
            NetworkModel model = result.getNetwork();
            NetworkAdapter adapter = result.getNetworkAdapter();
            String instanceId = model.instanceId;
            // demandSourceName appends _bidder only when the winning network is a bidder.
            String demandSource = demandSourceName(result);
            String demandVersion = adapter.getMarketingVersion();
            params.put("instance_id", instanceId);
            params.put("demand_source", demandSource);
            params.put("demand_source_version", demandVersion);
        }
        // Added in both cases and taken from the auction result, not from the winning network
        // model.
        params.put("ad_unit_id", Integer.toString(place.getAdUnitId()));
        return params;
    }

    public static Map<String, Object> buildRequestParams(final MediationRequest request) {
        String mediationSessionId = request.mediationSessionId;
        // Lowercasing with Locale.ENGLISH keeps the result the same on every device locale; for
        // example INTERSTITIAL becomes "interstitial".
        String placementType = request.adType.getPlacementType().name().toLowerCase(Locale.ENGLISH);
        String placementId = Integer.toString(request.placementId);
        String adRequestId = request.requestId;

        // Built on baseSdkParams, so every request map also carries sdk_session_id and
        // unix_timestamp.
        Map<String, Object> params = baseSdkParams();
        params.put("mediation_session_id", mediationSessionId);
        params.put("placement_type", placementType);
        params.put("placement_id", placementId);
        params.put("ad_request_id", adRequestId);
        return params;
    }

    public static Map<String, Object> baseSdkParams() {
        // A fresh HashMap on each call, so callers can add keys without affecting maps built for
        // other events.
        Map<String, Object> params = new HashMap<>();
        params.put("sdk_session_id", Constants.getSdkSessionId());
        // Milliseconds scaled to seconds as a double that keeps the fraction, for example 1234567
        // ms becomes 1234.567.
        params.put("unix_timestamp", System.currentTimeMillis() * 0.001D);
        return params;
    }

    /**
     * Holds only network fields and no request or SDK keys; callers merge it into a request map.
     */
    public static Map<String, Object> buildInstanceParams(NetworkInstance placement) {
        Map<String, Object> params = new HashMap<>();
        NetworkModel model = placement.model;
        params.put("instance_id", model.instanceId);
        // Here demand_source is the model's name, not the adapter's canonical name used by the
        // other builders.
        params.put("demand_source", model.name);
        params.put("ad_unit_id", String.valueOf(model.adUnitId));
        params.put("demand_source_version", placement.adapter.getMarketingVersion());
        return params;
    }

    public static void reportAuctionParsingFailed(HttpResponse response, String message, AuctionResult place) {
        // The PmnEvent is null when the response or its headers are null, and the event is then
        // sent without it.
        PmnEvent pmnEvent = toPmnEvent(response);
        Map<String, Object> params = buildRequestParams(place.request);
        params.put("message", message);
        // The ad unit id comes from the auction result, formatted as decimal text.
        params.put("ad_unit_id", Integer.toString(place.getAdUnitId()));
        EventSender.send(h.FAIRBID_AUCTION_RESPONSE_PARSING_FAILED, params, pmnEvent);
    }

    public static void reportAuctionTimeout(HttpResponse response, AuctionResult place) {
        PmnEvent pmnEvent = toPmnEvent(response);
        Map<String, Object> params = buildRequestParams(place.request);
        params.put("ad_unit_id", Integer.toString(place.getAdUnitId()));
        EventSender.send(h.FAIRBID_AUCTION_TIMEOUT, params, pmnEvent);
    }

    public static void reportFillDiscarded(String networkName, AdResponse adResponse) {
        PmnEvent pmnEvent = null;
        // With no ad response there is no PmnEvent; otherwise the response body's toString becomes
        // the event's response text.
        if (adResponse != null) {
            pmnEvent = pmnEventFromParams(adResponse.headers, adResponse.body.toString());
        }

        Map<String, Object> params = baseSdkParams();
        params.put("discarded_network_name", networkName);
        EventSender.send(h.FAIRBID_AUCTION_FILL_DISCARDED, params, pmnEvent);
    }

    private static PmnEvent pmnEventFromParams(Map<String, String> headers, String response) {
        String returnedAdTypeValue = headers.get(b_2.RETURNED_AD_TYPE.x);
        // A missing or empty header gives 0; a value that is not a decimal integer makes
        // Integer.parseInt throw NumberFormatException to the caller.
        int returnedAdType = TextUtils.isEmpty(returnedAdTypeValue) ? 0 : Integer.parseInt(returnedAdTypeValue);

        // Each missing header falls back to its own fixed default string.
        String adNetwork = Utils.getOrDefault(headers, b_2.AD_NETWORK.x, "UNKNOWN");
        String sessionId = Utils.getOrDefault(headers, b_2.SESSION_ID.x, "99999999");
        String contentId = Utils.getOrDefault(headers, b_2.CONTENT_ID.x, "default");
        // The display type is parsed from the header text, or from "default" when the header is
        // missing.
        UnitDisplayType unitDisplayType = UnitDisplayType.fromValue(Utils.getOrDefault(headers, b_2.AD_UNIT_DISPLAY_TYPE.x, "default"));
        return new PmnEvent(sessionId, adNetwork, contentId, response, unitDisplayType, returnedAdType);
    }

    public static PmnEvent toPmnEvent(HttpResponse response) {
        // Returns null for a null response or null headers, so callers may pass the result
        // straight to EventSender.send.
        if (response == null) return null;
        Map<String, List<String>> headers = response.headers;
        if (headers == null) return null;
        // Headers are flattened from value lists into single strings first, and the body is passed
        // as an empty string because only the headers are used.
        return pmnEventFromParams(UrlUtils.flattenHeaders(headers), "");
    }

    public static PmnEvent pmnEventForAdType(Constants.AdType adType) {
        // The display type is set only for interstitial, rewarded and banner; any other ad type
        // keeps whatever the constructor set.
        PmnEvent pmnEvent = new PmnEvent("UNKNOWN");
        switch (adType) {
            case INTERSTITIAL:
                pmnEvent.unitDisplayType = UnitDisplayType.INTERSTITIAL;
                break;
            case REWARDED:
                pmnEvent.unitDisplayType = UnitDisplayType.REWARDED;
                break;
            case BANNER:
                pmnEvent.unitDisplayType = UnitDisplayType.BANNER;
                break;
        }
        return pmnEvent;
    }

    /**
     * Both overloads forward to EventSender.send; the two-argument one passes a null delegate.
     */
    public static void sendEvent(h eventType, Map<String, Object> params, com.fyber.inneractive.sdk.k.e delegate) {
        EventSender.send(eventType, params, delegate);
    }

    public static void sendEvent(h eventType, Map<String, Object> params) {
        EventSender.send(eventType, params, null);
    }

    public static void reportShowAttempt(Constants.AdType adType, int placementId, AuctionResult place) {
        // The placement type is lowercased with Locale.ENGLISH, as in buildRequestParams.
        String placementType = adType.getPlacementType().name().toLowerCase(Locale.ENGLISH);
        Map<String, Object> params = baseSdkParams();
        params.put("placement_type", placementType);
        params.put("placement_id", Integer.toString(placementId));

        if (place != null){
            // When an auction result is given, the map is rebuilt from its request, so
            // placement_type and placement_id come from that request instead of from the
            // arguments.
            params = buildRequestParams(place.request);
        }

        EventSender.send(h.FAIRBID_SHOW_ATTEMPT, params, null);
    }

    /**
     * For example, a canonical name "abc" gives "abc_bidder" when the network is a bidder and
     * "abc" otherwise.
     */
    public static String demandSourceName(NetworkResult result) {
        String canonicalName = result.getNetworkAdapter().getCanonicalName();
        return result.getNetwork().isBidder() ? canonicalName + "_bidder" : canonicalName;
    }

    public static final class EventSender {
        /**
         * Package-private constructor; send is static, so no instance is needed to send an event.
         */
        EventSender() {
        }

        public static void send(h appEvent, Map<String, Object> data,
                                com.fyber.inneractive.sdk.k.e delegate) {
            // A new builder and a new parameter object are made for each event, so no state is
            // shared between sends.
            com.fyber.inneractive.sdk.h.i.a_2 maEventBuilder = new com.fyber.inneractive.sdk.h.i.a_2(appEvent, null, delegate);
            com.fyber.inneractive.sdk.h.i.b_2 maEventParams = new com.fyber.inneractive.sdk.h.i.b_2();
            // Null values are sent as JSON null
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    maEventParams.a(entry.getKey(), value);
                } else {
                    maEventParams.a(entry.getKey(), JSONObject.NULL);
                }
            }
            // The parameters are attached before the builder's final call; every map entry has
            // been copied by this point.
            maEventBuilder.a(maEventParams).a();

        }
    }
}
