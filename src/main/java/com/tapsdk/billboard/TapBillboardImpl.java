/*
 * Shows the billboard web panel and caches the badge (red dot) details behind it. init stores the
 * config, may override the server URL by region, registers a billboard API client and a track-log
 * client with Skynet, and preloads the panel URL. getBadgeDetails serves a five-minute cache or
 * queries BadgeModel. openPanel waits for that result on the main thread, then shows a dialog
 * fragment whose URL carries Base64 business and track parameters. Dialog callbacks clear the
 * cached red dot, submit a reading record, forward custom links to listeners and send a
 * close-tracking request. getBadgeDetails and openPanel report an error until init has run.
 */
package com.tapsdk.billboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tapsdk.billboard.model.BadgeModel;
import com.tapsdk.billboard.ui.TapBillboardDialogFragment;
import com.tds.common.browser.PreLoader;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Scheduler;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapBillboardImpl implements ITapBillboard {
    private static final String TAG = "TapBillboard";

    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000); badge details younger than this are
     * served from the cache without a network query.
     */
    private static final long FETCH_BADGE_INFO_INTERVAL = 5 * 60 * 1000;

    /**
     * getBadgeDetails subscribes on this one-thread scheduler, so the cache check in its flatMap
     * runs on that single thread.
     */
    public static Scheduler single = Schedulers.from(Executors.newSingleThreadExecutor());
    /**
     * Volatile so that a value set by init on one thread is seen by getBadgeDetails, openPanel and
     * trackCloseEvent on other threads.
     */
    private volatile boolean initialized = false;
    private TapConfig tapConfig;
    private BadgeModel badgeModel = new BadgeModel();
    /**
     * The panel currently shown, or null; openPanelReal checks it to avoid stacking a second
     * panel, and onDismiss clears it.
     */
    public TapBillboardDialogFragment billboardDialogFragment;
    /**
     * Time in milliseconds when cachedBadgeInfo was stored; -1 marks the cache as unusable, even
     * if cachedBadgeInfo is non-null.
     */
    private long lastUpdateTime = -1;
    /**
     * The last badge result; onDismiss sets its showRedDot to 0 once details were viewed, so later
     * cache hits report no red dot.
     */
    private volatile BadgeDetails cachedBadgeInfo = null;

    /**
     * HashSet, so a listener registered twice is stored and notified only once.
     */
    private Set<CustomLinkListener> listenerSet = new HashSet<>();

    /**
     * tapConfig, its clientId and its tapBillboardConfig must be non-null. initialized is set only
     * after the Skynet clients are registered and the preload is started.
     */
    @Override
    public void init(TapConfig tapConfig) {
        this.tapConfig = tapConfig;

        if (tapConfig.regionType != 0) {
            tapConfig.tapBillboardConfig.serverUrl =
                    "https://{client_id}.billboard.ap-sg.tapapis.com".replace("{client_id}",
                            tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8)));
        }

        initSkynet();
        PreLoader.getInstance().preload(generateTargetUrl());
        initialized = true;
    }


    /**
     * Registers the API client as "TapBillboardSDK" and the log client as "TapBillboardTrackSDK";
     * trackCloseEvent looks up the second by that exact name. The API host comes from the same
     * client-id prefix, with the CN host for regionType 0.
     */
    private void initSkynet() {
        TdsHttp.Client tdsClient = TdsHttp.newClientBuilder().build();
        String baseUrl;
        if (tapConfig.regionType == 0) {
            baseUrl = "https://{client_id}.billboard.tds1.tapapis.cn".replace("{client_id}",
                    tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8)));
        } else {
            baseUrl = "https://{client_id}.billboard.ap-sg.tapapis.com".replace("{client_id}",
                    tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8)));
        }

        // Only the API base URL goes through HostReplaceUtil; the track URL is used as written.
        baseUrl = HostReplaceUtil.getInstance().getReplacedHost(baseUrl);

        TdsApiClient tdsApiClient =
                new TdsApiClient.Builder()
                        .baseUrl(baseUrl)
                        .tdsClient(tdsClient)
                        .build();

        Skynet.getInstance().registerTdsClient("TapBillboardSDK", tdsApiClient);

        // register tap billboard track client
        TdsHttp.Client trackClient = TdsHttp.newClientBuilder().build();

        String trackBaseUrl;
        // The track host is chosen through RegionUtil's mapping, not through the raw regionType ==
        // 0 test used for the API host.
        if (RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN)) {
            trackBaseUrl = "https://tap-snow.cn-beijing.log.aliyuncs.com";
        } else {
            trackBaseUrl = "https://tap-snow-hk.log-global.aliyuncs.com";
        }

        TdsApiClient trackApiClient =
                new TdsApiClient.Builder()
                        .baseUrl(trackBaseUrl)
                        .tdsClient(trackClient)
                        .build();
        Skynet.getInstance().registerTdsClient("TapBillboardTrackSDK", trackApiClient);
    }

    /**
     * The create step emits a single null only to start the flatMap, so cache freshness is judged
     * when the Observable is subscribed, not when this method is called. Both cache hits and fresh
     * queries pass through the map, which stores the result and restamps lastUpdateTime.
     */
    @Override
    public Observable<BadgeDetails> getBadgeDetails() {
        if (!initialized) {
            return Observable.error(new IllegalStateException("TapBillboard not initialized"));
        }
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                subscriber.onNext(null);
            }
        }).flatMap(new Func1<Void, Observable<? extends BadgeDetails>>() {
            @Override
            public Observable<? extends BadgeDetails> call(Void aVoid) {
                // Example: stored at 1000000, a call at 1200000 differs by 200000 < 300000 and
                // gets the cache. A call at 1300000 differs by exactly 300000, which is not less,
                // so it queries again.
                if (cachedBadgeInfo != null && lastUpdateTime != -1 && System.currentTimeMillis() - lastUpdateTime < FETCH_BADGE_INFO_INTERVAL) {
                    return Observable.just(cachedBadgeInfo);
                } else {
                    // Marks the cache unusable before querying, so a failed query leaves no stale
                    // entry to serve on the next call.
                    lastUpdateTime = -1;
                    return badgeModel.queryBadgeDetailsAsync(tapConfig.clientId,
                            GUIDHelper.INSTANCE.getUID(),
                            tapConfig.tapBillboardConfig.dimensionSet,
                            tapConfig.tapBillboardConfig.template,
                            tapConfig.clientToken);
                }
            }
        }).map(new Func1<BadgeDetails, BadgeDetails>() {
            @Override
            public BadgeDetails call(BadgeDetails badgeDetails) {
                cachedBadgeInfo = badgeDetails;
                lastUpdateTime = System.currentTimeMillis();
                return badgeDetails;
            }
        }).subscribeOn(single);
    }

    /**
     * Joins lang (if non-empty), dimension_list, template and query_nameless (the client token) as
     * key=value pairs separated by '&'. Entries with empty values are dropped, and HashMap order
     * means pair order is unspecified. Values are not URL-encoded before the Base64 step. The
     * result is URL-safe Base64 with no padding and no line wrapping, fit for a single query
     * value.
     */
    private String generateBusinessParams() {
        String lang = LocalizeManager.getPreferredLanguageString();
        String tpl = tapConfig.tapBillboardConfig.template;
        Map<String, String> businessMap = new HashMap<>();
        if (lang != null && lang.length() > 0) {
            businessMap.put("lang", lang);
        }

        // Each dimension becomes its own one-key object: the pairs (a,b) and (c,d) give
        // [{"a":"b"},{"c":"d"}].
        if (tapConfig.tapBillboardConfig.dimensionSet.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Pair<String, String> dimension : tapConfig.tapBillboardConfig.dimensionSet) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // If put throws, for example on a null key, the exception is printed and the
                    // empty object is still appended.
                    jsonObject.put(dimension.first, dimension.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            businessMap.put("dimension_list", jsonArray.toString());
        }


        if (tpl != null && tpl.length() > 0) {
            // Only the templates "navigate" and "image" are passed on; any other value is left out
            // of the parameters.
            if (tpl.equals("navigate") || tpl.equals("image")) {
                businessMap.put("template", tpl);
            }
        }

        businessMap.put("query_nameless", tapConfig.clientToken);

        StringBuilder businessStringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : businessMap.entrySet()) {
            if (null == entry.getKey() || entry.getKey().length() == 0) {
                continue;
            }
            if (null == entry.getValue() || entry.getValue().length() == 0) {
                continue;
            }
            if (businessStringBuilder.length() != 0) {
                businessStringBuilder.append('&');
            }
            businessStringBuilder.append(entry.getKey());
            businessStringBuilder.append('=');
            businessStringBuilder.append(entry.getValue());
        }
        // mask the client token before logging
        String businessLog = businessStringBuilder.toString();
        // Masking applies only to the logged copy; the encoded value still carries the real token.
        if (tapConfig.clientToken != null && tapConfig.clientToken.length() > 0) {
            businessLog = businessLog.replace(tapConfig.clientToken, "***");
        }
        Log.d(TAG, "business:" + businessLog);

        return new String(Base64.encode(businessStringBuilder.toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * Builds the device fields the same way as generateBusinessParams. DEVICEID is added only once
     * GUIDHelper is initialized, so a URL built before that lacks it.
     */
    private String generateTrackParams() {
        Map<String, String> trackMap = new HashMap<>();
        trackMap.put("OS", "Android");
        trackMap.put("SV", Build.VERSION.RELEASE);
        trackMap.put("DEB", Build.MANUFACTURER);
        trackMap.put("DEM", Build.MODEL);
        trackMap.put("SDKVC", "31606001");

        GUIDHelper guidHelper = GUIDHelper.INSTANCE;
        if (guidHelper.initialized()) {
            trackMap.put("DEVICEID", guidHelper.getUID());
        }

        StringBuilder trackStringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : trackMap.entrySet()) {
            if (null == entry.getKey() || entry.getKey().length() == 0) {
                continue;
            }
            if (null == entry.getValue() || entry.getValue().length() == 0) {
                continue;
            }
            if (trackStringBuilder.length() != 0) {
                trackStringBuilder.append('&');
            }
            trackStringBuilder.append(entry.getKey());
            trackStringBuilder.append('=');
            trackStringBuilder.append(entry.getValue());
        }
        Log.d(TAG, "track:" + trackStringBuilder.toString());
        return new String(Base64.encode(trackStringBuilder.toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    private String generateTargetUrl() {
        String baseUrl = tapConfig.tapBillboardConfig.serverUrl + "/webapp/";
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        baseUrl += tapConfig.clientId;

        // TreeMap keeps the query keys sorted, so business always precedes track.
        Map<String, String> queries = new TreeMap<>();
        queries.put("business", generateBusinessParams());
        queries.put("track", generateTrackParams());

        return HttpUtil.buildUrl(baseUrl, queries);
    }

    /**
     * If a panel is already added, this returns without calling the callback. Otherwise it reports
     * success as soon as show is requested, not when the page loads. It must run on the main
     * thread, because it touches the fragment manager.
     */
    private void openPanelReal(final Activity activity, final Callback<Void> callback, String closeButtonImg, final UserInteraction userInteraction) {
        if (billboardDialogFragment != null && billboardDialogFragment.isAdded()) {
            return;
        }
        billboardDialogFragment = TapBillboardDialogFragment.newInstance(generateTargetUrl(), closeButtonImg, tapConfig.clientId);
        billboardDialogFragment.setWebCallback(new TapBillboardDialogFragment.WebCallback() {
            @Override
            public void onDismiss(boolean viewDetail) {
                // Cleared first, so a later openPanel can create a new panel even if the
                // reading-record request fails.
                billboardDialogFragment = null;
                if (viewDetail) {
                    if (cachedBadgeInfo != null) {
                        cachedBadgeInfo.showRedDot = 0;
                    }
                }

                // The reading record (value 1) is sent only when details were viewed; its result
                // and any error are ignored.
                if (viewDetail) {
                    badgeModel.submitReadingRecord(tapConfig.clientId, GUIDHelper.INSTANCE.getUID(), 1, tapConfig.clientToken
                    ).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<String>() {
                                @Override
                                public void call(String s) {
                                    //nothing
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {

                                }
                            });
                }
            }

            @Override
            public void onCustomUrlClick(String url) {
                // Every registered listener gets the URL, in HashSet order, which is unspecified.
                for (CustomLinkListener listener : listenerSet) {
                    listener.onCustomUrlClick(url);
                }
            }

            @Override
            public void onClose() {
                // The close event is sent before the caller's UserInteraction runs; the request
                // itself is asynchronous.
                trackCloseEvent(activity);
                if (null != userInteraction) {
                    userInteraction.onClose();
                }
            }
        });

        billboardDialogFragment.show(activity.getFragmentManager(), "TapBillboardDialogFragment");
        callback.onSuccess(null);
    }

    /**
     * Same as the four-argument form, with no UserInteraction.
     */
    private void openPanelReal(Activity activity, Callback<Void> callback, String closeButtonImg) {
        openPanelReal(activity, callback, closeButtonImg, null);
    }

    /**
     * The panel opens only after badge details arrive, from cache or network, because their
     * closeButtonImg is passed to the dialog. Any failure on the way is wrapped in
     * TapBillboardException and sent to onError, and no panel is shown.
     */
    @Override
    public void openPanel(final Activity activity, final Callback<Void> callback, final UserInteraction userInteraction) {
        if (!initialized) {
            callback.onError(new TapBillboardException(new IllegalStateException("TapBillboard not initialized")));
            return;
        }
        getBadgeDetails().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BadgeDetails>() {
                    @Override
                    public void call(BadgeDetails badgeDetails) {
                        openPanelReal(activity, callback, badgeDetails.closeButtonImg, userInteraction);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callback.onError(new TapBillboardException(throwable));
                    }
                });
    }

    @Override
    public void registerCustomLinkListener(CustomLinkListener listener) {
        if (listenerSet.contains(listener)) {
            return;
        }
        listenerSet.add(listener);
    }

    @Override
    public void unRegisterCustomLinkListener(CustomLinkListener listener) {
        listenerSet.remove(listener);
    }

    /**
     * Builds the XUA query value from product, language, device and client fields. Unlike the
     * business and track builders, it does not skip null values: a null language appends
     * "LANG=null". Pair order follows HashMap iteration.
     */
    private String getXUA() {
        Map<String, String> xuaMap = new HashMap<>();
        xuaMap.put("V", "1");
        // PN tells the CN product (regionType 0) from the international one.
        if (tapConfig.regionType == 0) {
            xuaMap.put("PN", "tdsBillboard");
        } else {
            xuaMap.put("PN", "tdsBillboardIntl");
        }

        xuaMap.put("LANG", LocalizeManager.getPreferredLanguageString());
        xuaMap.put("UID", GUIDHelper.INSTANCE.getUID());
        xuaMap.put("PLT", "Android");
        xuaMap.put("DEB", Build.MANUFACTURER);
        xuaMap.put("DEM", Build.MODEL);
        xuaMap.put("OSV", Build.VERSION.RELEASE);
        xuaMap.put("SDKVC", "31606001");
        xuaMap.put("CID", tapConfig.clientId);

        StringBuilder xuaStringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : xuaMap.entrySet()) {
            if (xuaStringBuilder.length() != 0) {
                xuaStringBuilder.append("&");
            }
            xuaStringBuilder.append(entry.getKey());
            xuaStringBuilder.append("=");
            xuaStringBuilder.append(entry.getValue());
        }
        return xuaStringBuilder.toString();
    }

    /**
     * Sends one close-click log as a fire-and-forget GET to the track client registered in
     * initSkynet. It is skipped when the SDK is not initialized or the activity is no longer
     * alive, since the orientation field reads the activity's resources.
     */
    private void trackCloseEvent(Activity activity) {
        if (!initialized) {
            return;
        }

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK");
        String path = "/logstores/web_tds_logs/track";

        Map<String, String> queries = new HashMap<>();
        queries.put("APIVersion", "0.6.0");
        queries.put("XUA", getXUA());
        queries.put("client_id", tapConfig.clientId);
        queries.put("os", "Android");
        queries.put("sv", Build.VERSION.RELEASE);
        queries.put("dv", DeviceUtils.getManufacturer());
        queries.put("md", DeviceUtils.getModel());
        queries.put("time", String.valueOf(System.currentTimeMillis()));
        // A random UUID per request, so each close click is logged with its own id.
        queries.put("t_log_id", UUID.randomUUID().toString());
        queries.put("sdk_vc", "31606001");

        // 竖版 orientation=1，横版 orientation=2
        queries.put("orientation", activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "2");
        queries.put("template", tapConfig.tapBillboardConfig.template);
        // Uses the same RegionUtil mapping as the track host, so area and log endpoint always
        // agree.
        queries.put("area", RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN) ? "cn" : "intl");
        queries.put("action", "click");
        queries.put("type", "close");

        Map<String, String> headers = new HashMap<>();
        tdsApiClient.getAsync(path, queries, headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        //nothing
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }
}
