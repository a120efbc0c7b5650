package com.jalvibex.library.activity;

import android.app.Activity;

/**
 * The SDK's screen where the user marks up a screenshot for a report. Touches on it are not recorded.
 */
public class EditScreenshotActivity extends Activity {
}
