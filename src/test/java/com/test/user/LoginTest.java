/*
 * Drives the login screens against the test server. A new user goes from splash to login to
 * sign-up, and the right password lands on home with the session filled. A wrong password keeps
 * the login screen, shows the server's message and leaves the session logged out. The
 * forgot-password link shows the server's reply with the masked address.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.test.user.activities.LoginActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.NormalSignUpActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.utils.SessionManager;

import org.junit.Test;

public class LoginTest extends AppHost {

    @Test
    public void newUserSeesSplashThenLoginThenSignUp() {
        launch(SplashActivity.class);
        assertTrue(shows("RideHub"));
        waitFor("the login screen", () -> front() instanceof LoginActivity);
        // By the time the login screen shows, the session already holds the app config with the
        // server's support mail.
        assertEquals("support@ridehub.example", new SessionManager(app).getAppConfig().getData().getCustomer_support().getMail());
        assertTrue(shows("Log in"));

        click(R.id.register_btn);
        waitFor("the sign-up screen", () -> front() instanceof NormalSignUpActivity);
    }

    @Test
    public void rightPasswordLandsHome() {
        launch(LoginActivity.class);
        type(R.id.phone_edt, "9876543210");
        type(R.id.password_edt, "secret123");
        click(R.id.login_btn);
        waitFor("the home screen", () -> front() instanceof MainActivity);
        SessionManager session = new SessionManager(app);
        // The session must hold both the logged-in flag and the name from the server's user row.
        assertTrue(session.isLoggedIn());
        assertEquals("Asha Rao", session.getUserDetails().get("user_first_name"));
        // USER_DETAILS went with the token and the push player id.
        assertFalse(server.store.byId("users", 1).get("player_id").getAsString().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        launch(LoginActivity.class);
        type(R.id.phone_edt, "9876543210");
        type(R.id.password_edt, "secret124");
        click(R.id.login_btn);
        waitFor("the server's message", () -> shows("Wrong password"));
        // The failed attempt must neither leave the login screen nor mark the session logged in.
        assertTrue(front() instanceof LoginActivity);
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsTheResetLink() {
        launch(LoginActivity.class);
        type(R.id.phone_edt, "9876543210");
        // Only the phone is typed, because the reset request needs no password.
        click(R.id.forgot_password_txt);
        waitFor("the server's message", () -> shows("sent to a***@ridehub.example"));
    }
}
