/*
 * Builds the two per-device requests of the billboard server, the badge query and the reading
 * record, under /api/v1/clients/{clientId}/devices/{uid}, and sends both through the API client
 * registered in Skynet as "TapBillboardSDK". Each returns an Observable; the badge one maps the
 * JSON body into a BadgeDetails. Both look the client up when the method is called, so it must
 * already be registered at that point.
 */
package com.tapsdk.billboard.model;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tds.common.entities.Pair;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the billboard server through the "TapBillboardSDK" client that init registers.
 */
public class BadgeModel {
    public Observable<BadgeDetails> queryBadgeDetailsAsync(String clientId, String uid,
                                                           Set<Pair<String, String>> dimensionSet,
                                                           String template, String clientToken) {
        // For dimensionSet {("channel","example")} this yields [{"channel":"example"}], sent as
        // the dimension_list query; an empty set sends [].
        JSONArray dimensions = new JSONArray();
        for (Pair<String, String> dimension : dimensionSet) {
            dimensions.put(new JSONObject(Collections.singletonMap(dimension.first, dimension.second)));
        }
        Map<String, String> queries = new HashMap<>();
        queries.put("dimension_list", dimensions.toString());
        queries.put("template", template);
        // The client token travels as the X-Client-Token header; the mapping below runs only once
        // the request has produced a body.
        return apiClient().getAsync(devicePath(clientId, uid) + "/badge", queries, Collections.singletonMap("X-Client-Token", clientToken))
                .map(new Func1<String, BadgeDetails>() {
                    @Override
                    public BadgeDetails call(String body) {
                        try {
                            JSONObject json = new JSONObject(body);
                            BadgeDetails badgeDetails = new BadgeDetails();
                            // show_red_dot is required: a missing or non-integer value throws
                            // JSONException, rethrown as IllegalStateException; close_button_img
                            // is optional and becomes null when the key is absent.
                            badgeDetails.showRedDot = json.getInt("show_red_dot");
                            badgeDetails.closeButtonImg = json.optString("close_button_img", null);
                            return badgeDetails;
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
    }

    /**
     * readStatus goes out as decimal text in the status query of a POST, e.g. 1 becomes status=1;
     * the Observable carries the raw response body.
     */
    public Observable<String> submitReadingRecord(String clientId, String uid, int readStatus, String clientToken) {
        return apiClient().postAsync(devicePath(clientId, uid) + "/reading-record",
                Collections.singletonMap("status", String.valueOf(readStatus)), Collections.singletonMap("X-Client-Token", clientToken));
    }

    private TdsApiClient apiClient() {
        return Skynet.getInstance().getTdsApiClient("TapBillboardSDK");
    }

    private String devicePath(String clientId, String uid) {
        // E.g. clientId "billboard-client" and uid "u1" give
        // /api/v1/clients/billboard-client/devices/u1; neither part is escaped.
        return "/api/v1/clients/" + clientId + "/devices/" + uid;
    }
}
