/*
 * Drives TapBillboardImpl end to end under Robolectric against a BillboardServer started for each
 * test with a known client id and token, with the billboard host redirected to it. The test class
 * is itself the panel's Callback, CustomLinkListener and UserInteraction, appending each event to
 * events so a test can assert their order. Helpers turn asynchronous calls into values: badge
 * blocks on a CompletableFuture, while openPanel and waitFor pump the main looper between sleeps.
 * The tests cover init and region hosts, badge reuse, errors before init and on a refused token,
 * the panel and its close image, dismissal, custom links and close tracking.
 */
package com.tapsdk.billboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.utils.GUIDHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.BillboardServer;

@RunWith(RobolectricTestRunner.class)
public class TapBillboardImplTest implements Callback<Void>, CustomLinkListener, UserInteraction {
    private static final String CLIENT_ID = "billboard-client";
    private static final String TOKEN = "billboard-token";

    private BillboardServer server;
    /**
     * JUnit makes a new instance for each test, so each test starts with its own config, billboard
     * and empty events list.
     */
    private TapConfig config = new TapConfig();
    private TapBillboardImpl billboard = new TapBillboardImpl();
    /**
     * Callbacks in arrival order: "success", exceptions, custom URLs and "closed".
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new BillboardServer(CLIENT_ID, TOKEN);
        // "billboar" is the first eight characters of CLIENT_ID, the same prefix the region-1
        // assertions below expect.
        HostReplaceUtil.getInstance().setReplacedHost("https://billboar.billboard.tds1.tapapis.cn", server.url);
        GUIDHelper.INSTANCE.init(RuntimeEnvironment.getApplication());
        config.clientId = CLIENT_ID;
        config.clientToken = TOKEN;
        // For region 0 this URL is used as given; the region test shows init overwriting it for
        // region 1.
        config.tapBillboardConfig.serverUrl = server.url;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initPicksTheServerByRegionAndRegistersBothClients() {
        // Read before init so that assertNotSame proves init registers a new client under that
        // name, whether or not one existed.
        TdsApiClient trackClient = Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK");
        billboard.init(config);
        assertNotSame(trackClient, Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK"));

        // Region 1 makes init derive the host from the client id: its first eight characters
        // ("billboard-client" gives "billboar"), or the whole id when shorter ("short"), under
        // billboard.ap-sg.tapapis.com, written back into config.
        config.regionType = 1;
        new TapBillboardImpl().init(config);
        assertEquals("https://billboar.billboard.ap-sg.tapapis.com", config.tapBillboardConfig.serverUrl);
        config.clientId = "short";
        new TapBillboardImpl().init(config);
        assertEquals("https://short.billboard.ap-sg.tapapis.com", config.tapBillboardConfig.serverUrl);
    }

    @Test
    public void badgeComesFromTheServerAfterInitAndIsReusedWithinFiveMinutes() throws Exception {
        billboard.init(config);
        BadgeDetails badgeDetails = (BadgeDetails) badge(billboard);
        assertEquals(1, badgeDetails.showRedDot);
        assertEquals(server.url + "/close.png", badgeDetails.closeButtonImg);
        // The same object and a single recorded request show that the second call is served from
        // the first answer without a fetch.
        assertSame(badgeDetails, badge(billboard));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void errorsBeforeInitAndOnARefusedFetchReachTheCallerAndTheNextCallFetchesAgain() throws Exception {
        assertTrue(badge(billboard) instanceof IllegalStateException);
        assertTrue(openPanel() instanceof TapBillboardException);
        // The server refuses the wrong token, so the badge fetch and the panel both fail.
        config.clientToken = "wrong-token";
        billboard.init(config);
        assertTrue(badge(billboard) instanceof Exception);
        assertTrue(openPanel() instanceof TapBillboardException);
        // Restoring the token on the same config object lets the next fetch succeed without
        // another init, so the failure was not kept as the answer.
        config.clientToken = TOKEN;
        assertEquals(1, ((BadgeDetails) badge(billboard)).showRedDot);
        assertEquals(3, server.requests.size());
    }

    @Test
    public void openPanelShowsOnePanelWithThePanelUrlAndTheCloseImage() throws Exception {
        billboard.init(config);
        assertEquals("success", openPanel());
        String url = shadowOf(webView()).getLastLoadedUrl();
        // Expected form: {serverUrl}/webapp/{clientId}?business=...&track=..., e.g. server.url +
        // "/webapp/billboard-client?business=...".
        assertTrue(url, url.startsWith(server.url + "/webapp/" + CLIENT_ID + "?business=") && url.contains("&track="));
        // The close control keeps its "Close" text until the image is decoded and set, so this
        // waits up to 250 rounds for the text to become empty.
        for (int i = 0; i < 250 && closeButton().getText().length() > 0; i++) {
            idle();
        }
        assertTrue(closeButton().getBackground() instanceof BitmapDrawable);
        // A second openPanel while the first panel is showing yields neither success nor error
        // within the wait.
        assertNull(openPanel());
    }

    @Test
    public void dismissAfterAViewedDetailClearsTheRedDotAndRecordsTheReading() throws Exception {
        billboard.init(config);
        openPanel();
        // An https link returns false, so it loads in place and marks a detail as viewed; the
        // dismissal below then reports true.
        assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "https://a.example/1"));
        billboard.billboardDialogFragment.dismiss();
        idle();
        // Right after that dismissal, the test expects the red dot to be cleared without any new
        // fetch result.
        assertEquals(0, ((BadgeDetails) badge(billboard)).showRedDot);
        // Waits until the reading record has reached the server, so that a fresh instance fetching
        // afterwards sees the server's stored state and gets 0.
        waitFor("POST /api");
        TapBillboardImpl later = new TapBillboardImpl();
        later.init(config);
        assertEquals(0, ((BadgeDetails) badge(later)).showRedDot);
    }

    @Test
    public void customLinkReachesEachRegisteredListenerOnce() throws Exception {
        CustomLinkListener unregistered = new CustomLinkListener() {
            @Override
            public void onCustomUrlClick(String url) {
                events.add("unregistered");
            }
        };
        // Registering this twice and adding then removing another listener checks both duplicates
        // and removal: the URL must appear once, after "success".
        billboard.registerCustomLinkListener(this);
        billboard.registerCustomLinkListener(this);
        billboard.registerCustomLinkListener(unregistered);
        billboard.unRegisterCustomLinkListener(unregistered);
        billboard.init(config);
        openPanel();
        // A custom scheme returns true, so the WebView does not load it.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "game://shop"));
        assertEquals(List.of("success", "game://shop"), events);
    }

    @Test
    public void closeTracksThenCallsUserInteractionAndKeepsTheRedDot() throws Exception {
        billboard.init(config);
        // Registered after init, which installs its own track client (see the first test), so that
        // the track request reaches this server.
        Skynet.getInstance().registerTdsClient("TapBillboardTrackSDK", new TdsApiClient.Builder()
                .baseUrl(server.url).tdsClient(TdsHttp.newClientBuilder().build()).build());
        openPanel();
        closeButton().performClick();
        // No idling happens before this check, so onClose must arrive synchronously inside
        // performClick.
        assertEquals(List.of("success", "closed"), events);
        // The track request is sent asynchronously, so it is awaited by prefix in the server's
        // request log; its query carries type=close and the client id.
        String track = waitFor("GET /logstores/web_tds_logs/track?");
        assertTrue(track, track.contains("type=close") && track.contains("client_id=" + CLIENT_ID));
        // Closing clears the billboard's fragment field and, since no detail was viewed, leaves
        // showRedDot at 1.
        assertNull(billboard.billboardDialogFragment);
        assertEquals(1, ((BadgeDetails) badge(billboard)).showRedDot);
    }

    // Opens the panel from a live activity: "success", the error, or null when neither came.
    private Object openPanel() throws Exception {
        events.clear();
        billboard.openPanel(Robolectric.buildActivity(Activity.class).setup().get(), this, this);
        // At least 25 rounds always run, so late events such as a second panel's result have time
        // to appear; after that up to 250 rounds run while nothing has arrived.
        for (int i = 0; i < 25 || (i < 250 && events.isEmpty()); i++) {
            idle();
        }
        return events.isEmpty() ? null : events.get(0);
    }

    @Override
    public void onSuccess(Void unused) {
        events.add("success");
    }

    @Override
    public void onError(TapBillboardException exception) {
        events.add(exception);
    }

    @Override
    public void onCustomUrlClick(String url) {
        events.add(url);
    }

    @Override
    public void onClose() {
        events.add("closed");
    }

    /**
     * Subscribes and blocks up to five seconds for the first value or error, returning either; a
     * timeout throws TimeoutException. It does not idle the main looper while it waits, so the
     * answer must come from another thread.
     */
    private static Object badge(TapBillboardImpl billboard) throws Exception {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        billboard.getBadgeDetails().subscribe(new Action1<BadgeDetails>() {
            @Override
            public void call(BadgeDetails badgeDetails) {
                result.complete(badgeDetails);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                result.complete(throwable);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    /**
     * Checks the server's request log, which holds lines such as "POST /api/...", once per looper
     * round for up to 250 rounds, and returns the first match or fails.
     */
    private String waitFor(String prefix) throws Exception {
        for (int i = 0; i < 250; i++) {
            idle();
            for (String request : server.requests) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
        }
        throw new AssertionError("no " + prefix);
    }

    private static void idle() throws Exception {
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
    }

    /**
     * The WebView is child 0 of the fragment's root FrameLayout because TapBillboardDialogFragment
     * adds it first.
     */
    private WebView webView() {
        return (WebView) ((ViewGroup) billboard.billboardDialogFragment.getView()).getChildAt(0);
    }

    /**
     * The close control is child 1 of the same root, added after the WebView.
     */
    private TextView closeButton() {
        return (TextView) ((ViewGroup) webView().getParent()).getChildAt(1);
    }
}
