/*
 * Starts a BillboardServer, sends the billboard host to its URL, then configures and initializes a
 * TapBillboardImpl, subscribes to its badge details and opens the panel, all inside onCreate. The
 * activity itself serves as the panel's Callback, CustomLinkListener and UserInteraction, so each
 * outcome it handles ends up as a log line under TAG, which ExampleRun reads back.
 */
package com.tapsdk.billboard.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tapsdk.billboard.Callback;
import com.tapsdk.billboard.CustomLinkListener;
import com.tapsdk.billboard.TapBillboardImpl;
import com.tapsdk.billboard.UserInteraction;
import com.tapsdk.billboard.entities.BadgeDetails;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.utils.GUIDHelper;

import java.io.IOException;

import standin.BillboardServer;

/**
 * An app's part: init the billboard against the stand-in server, show the badge, open the panel.
 */
public class ExampleActivity extends Activity implements Callback<Void>, CustomLinkListener, UserInteraction {
    /**
     * ExampleRun filters the captured log by this tag, so every line meant for it must use TAG.
     */
    static final String TAG = "BillboardExample";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillboardServer server;
        try {
            server = new BillboardServer("example-client", "example-token");
        } catch (IOException e) {
            // onCreate cannot throw IOException, so a server that fails to start is rethrown
            // unchecked and the activity fails to create.
            throw new IllegalStateException(e);
        }
        // Requests for the fixed billboard host go to the server's URL instead; "example-" is the
        // first eight characters of "example-client", the prefix rule the tests expect for the
        // regional host name.
        HostReplaceUtil.getInstance().setReplacedHost("https://example-.billboard.tds1.tapapis.cn", server.url);
        GUIDHelper.INSTANCE.init(this);

        TapConfig config = new TapConfig();
        config.clientId = "example-client";
        config.clientToken = "example-token";
        // Region 0 here; with region 1 the tests expect init to overwrite serverUrl with an ap-sg
        // host, which would take requests away from the server set on the next line.
        config.regionType = 0;
        config.tapBillboardConfig.serverUrl = server.url;
        config.tapBillboardConfig.template = "navigate";
        // BadgeModel sends each pair as one JSON object, here [{"channel":"example"}], in the
        // dimension_list query of a badge request.
        config.tapBillboardConfig.dimensionSet.add(new Pair<>("channel", "example"));

        TapBillboardImpl billboard = new TapBillboardImpl();
        // init comes before getBadgeDetails and openPanel; the tests expect both to report errors
        // when called earlier.
        billboard.init(config);
        billboard.registerCustomLinkListener(this);
        // The badge answer arrives asynchronously; showRedDot is logged as the number 1 or 0.
        billboard.getBadgeDetails().subscribe(new Action1<BadgeDetails>() {
            @Override
            public void call(BadgeDetails badgeDetails) {
                Log.i(TAG, "red dot " + badgeDetails.showRedDot);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.i(TAG, "badge error " + throwable);
            }
        });
        // A successful open logs "panel onSuccess", and with the badge line these are the two
        // answers ExampleRun waits for.
        billboard.openPanel(this, this, this);
    }

    @Override
    public void onSuccess(Void result) {
        Log.i(TAG, "panel onSuccess");
    }

    @Override
    public void onError(TapBillboardException exception) {
        Log.i(TAG, "panel onError " + exception);
    }

    @Override
    public void onCustomUrlClick(String url) {
        Log.i(TAG, "custom link " + url);
    }

    @Override
    public void onClose() {
        Log.i(TAG, "panel closed");
    }
}
