/*
 * Runs ExampleActivity under Robolectric and pumps the main looper until two log lines under its
 * tag have appeared or 500 rounds of 20 ms sleeps have passed, then prints every line under that
 * tag.
 */
package com.tapsdk.billboard.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: create the activity, run the main looper until two answers came, print them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(ExampleActivity.TAG).size() < 2; i++) {
            // Runs what other threads have posted to the main looper; the sleep gives background
            // work time to finish.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println(item.msg);
        }
    }
}
