/*
 * Checks that after logIn the SDK core already holds the app and stays a single instance even when
 * launched again with another token. It also checks that the core's activity tracker follows the
 * front screen from splash to home, and that its executor runs submitted work.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JalvibexStartTest extends AppHost {

    @Test
    public void startingTheAppLaunchesTheSdkOnce() throws Exception {
        logIn();
        JalvibexCore core = JalvibexCore.getInstance();
        assertSame(app, core.getApplication());
        // A second launch must not replace the core, so the same instance is expected after it.
        Jalvibex.launch(app, "another-token");
        assertSame(core, JalvibexCore.getInstance());

        Activity splash = launch(SplashActivity.class);
        assertSame(splash, core.getActivityTracker().getCurrentActivity());
        waitFor("the home screen", () -> front() instanceof MainActivity);
        assertSame(front(), core.getActivityTracker().getCurrentActivity());
        assertEquals("ran", core.getExecutor().submit(() -> "ran").get(5, TimeUnit.SECONDS));
    }
}
