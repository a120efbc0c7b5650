package com.jalvibex.library.send;

import android.app.Activity;

/**
 * The SDK's screen where the user describes and sends a report. Touches on it are not recorded.
 */
public class SendBundleActivity extends Activity {
}
