// A bare screen until the issue that writes it; that issue removes this comment.
package com.test.user.activities.enterCardDetails;

import android.support.v7.app.AppCompatActivity;

public class EnterCardDetailsActivity extends AppCompatActivity {
}
