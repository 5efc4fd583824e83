/*
 * Billboard API: init takes the config and comes first, then getBadgeDetails yields the red-dot
 * state as an Observable and openPanel shows the panel, reporting through Callback and
 * UserInteraction; custom-scheme links go to registered listeners.
 */
package com.tapsdk.billboard;

import android.app.Activity;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.Observable;

public interface ITapBillboard {

    void init(TapConfig tapConfig);

    Observable<BadgeDetails> getBadgeDetails();

    void openPanel(Activity activity, Callback<Void> callback, UserInteraction userInteraction);

    void registerCustomLinkListener(CustomLinkListener listener);

    void unRegisterCustomLinkListener(CustomLinkListener listener);
}
