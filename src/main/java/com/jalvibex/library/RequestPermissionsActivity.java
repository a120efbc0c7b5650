package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.jalvibex.library.capture.ScreenCapture;

/**
 * The SDK's screen that asks the user for the permissions that recording needs. Touches on it are not recorded.
 * For the MediaProjection mode it asks the system for the user's consent to record the screen,
 * and hands the answer to the screen capture, which then starts; it shows nothing of its own.
 */
public class RequestPermissionsActivity extends Activity {
    private static final String EXTRA_MEDIA_PROJECTION = "jalvibex.mediaProjection";
    private static final int REQUEST_MEDIA_PROJECTION = 1;

    public static Intent getIntent(Activity activity, boolean isPreConfirmed, boolean useMediaProjection) {
        return new Intent(activity, RequestPermissionsActivity.class).putExtra(EXTRA_MEDIA_PROJECTION, useMediaProjection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_MEDIA_PROJECTION, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            } else {
                finishWith(RESULT_CANCELED, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            finishWith(resultCode, data);
        }
    }

    private void finishWith(int resultCode, Intent data) {
        ScreenCapture.getInstance().handleActivityResult(resultCode, data, !getIntent().getBooleanExtra(EXTRA_MEDIA_PROJECTION, false));
        finish();
        overridePendingTransition(0, 0);
    }
}
