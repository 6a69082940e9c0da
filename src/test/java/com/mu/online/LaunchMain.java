/*
 * Starts MuNativeActivity under Robolectric and walks it through create, start, resume and
 * visible, so the whole launch runs inside one test method with the app's log printed as it goes.
 */
package com.mu.online;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part and launches the game screen as Android does, with the log on
 * stdout. Its name keeps it out of the test run; the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain {

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MuNativeActivity.class).create().start().resume().visible();
    }
}
