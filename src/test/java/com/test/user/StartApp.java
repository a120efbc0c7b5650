package com.test.user;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.test.user.activities.LoginActivity;
import com.test.user.activities.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the host starts the server stand-in, puts the device in London, gives
 * it a Google account and launches the launcher; the app then runs as for a new user. Prints each screen's texts and
 * writes the last screen to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in at " + server.url());
        placeDevice(LONDON);
        shadowOf(AccountManager.get(app)).addAccount(new Account("lee.brown@gmail.example", "com.google"));
        launch(SplashActivity.class);
        print();
        waitFor("the login screen", () -> front() instanceof LoginActivity);
        print();
        View screen = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private void print() {
        Activity activity = front();
        System.out.println(activity.getClass().getSimpleName() + " shows " + texts());
    }
}
