package com.jalvibex.library.activity;

import android.app.Activity;

/**
 * The SDK's screen where the user writes to the app's makers. Touches on it are not recorded.
 */
public class FeedbackActivity extends Activity {
}
