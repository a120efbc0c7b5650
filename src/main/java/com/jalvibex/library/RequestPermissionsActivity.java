package com.jalvibex.library;

import android.app.Activity;

/**
 * The SDK's screen that asks the user for the permissions that recording needs. Touches on it are not recorded.
 */
public class RequestPermissionsActivity extends Activity {
}
