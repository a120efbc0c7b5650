// A bare screen until the issue that writes it; that issue removes this comment.
package com.test.user.activities;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    public static Activity activity;
}
