/*
 * Walks through the three ways to sign up: email with a verified phone, a Google account on the
 * device, and the code-verification screen alone. Phone verification is shared. It leaves the
 * sign-up screen for the verifier, reads the code the test server stored for that phone, and
 * returns to the same screen instance. Results are checked in the app's session, in toasts and in
 * the server's user list. The server starts with two users, so a new account gets id 3.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.TextView;

import com.test.user.activities.GoogleSignUpActivity;
import com.test.user.activities.LoginActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.NormalSignUpActivity;
import com.test.user.activities.OTPVerifierActivity;
import com.test.user.utils.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppHost {

    /** Taps the phone field of the sign-up screen in front and verifies the number with the code the stand-in sent. */
    private void verifyPhone(int phoneField, String phone) {
        // Keeps the sign-up instance so the check below can tell that the verifier returned to it
        // rather than to a new screen.
        Activity signUp = front();
        click(phoneField);
        waitFor("the verifier", () -> front() instanceof OTPVerifierActivity);
        type(R.id.phone_edt, phone);
        click(R.id.send_otp_btn);
        // Waits for the server to record a code for this phone and for the screen to switch to
        // code entry, so the next line reads a code that exists.
        waitFor("the code sent to the phone", () -> server.store.otps.containsKey(phone) && shows("Verify"));
        type(R.id.otp_edt, server.store.otps.get(phone));
        click(R.id.verify_btn);
        waitFor("the verified phone on the sign-up screen", () -> front() == signUp
                && ((TextView) signUp.findViewById(phoneField)).getText().toString().equals(phone));
    }

    private void fillEmailSignUp(String phone) {
        launch(LoginActivity.class);
        click(R.id.register_btn);
        waitFor("the sign-up screen", () -> front() instanceof NormalSignUpActivity);
        type(R.id.your_name_edit, "Lee Brown");
        type(R.id.email_edttt, "lee@ridehub.example");
        type(R.id.edt_pass_signup, "lee12345");
        // Phone verification must come after the other fields are filled, because it leaves and
        // returns to this screen.
        verifyPhone(R.id.phone_txt, phone);
        // Submits the form; the caller waits for whatever outcome it expects.
        click(R.id.ll_register);
    }

    @Test
    public void emailSignUpWithAVerifiedPhoneLandsHomeAsTheNewUser() {
        fillEmailSignUp("7000000001");
        waitFor("the home screen", () -> front() instanceof MainActivity);
        assertEquals("Lee Brown", ((TextView) front().findViewById(R.id.tv_name)).getText().toString());
        assertEquals("7000000001", new SessionManager(app).getUserDetails().get("user_phone_number"));
        // The server starts with two users, so the new account is id 3, with the password stored
        // as typed.
        assertEquals("lee12345", server.store.byId("users", 3).get("password").getAsString());
    }

    @Test
    public void signingUpWithATakenPhoneShowsTheServersMessage() {
        // This number already belongs to a seeded user, so the server refuses the sign-up.
        fillEmailSignUp("9876543210");
        waitFor("the server's message", () -> "This phone number is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(front() instanceof NormalSignUpActivity);
        // A refused sign-up leaves no session behind.
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void aWrongCodeIsRefused() {
        launch(OTPVerifierActivity.class);
        type(R.id.phone_edt, "7000000001");
        click(R.id.send_otp_btn);
        waitFor("the code field", () -> shows("Verify"));
        String code = server.store.otps.get("7000000001");
        // Types a code that is sure to differ from the real one: "1111" if the real code is
        // "0000", otherwise "0000".
        type(R.id.otp_edt, code.equals("0000") ? "1111" : "0000");
        click(R.id.verify_btn);
        waitFor("the server's message", () -> shows("Wrong OTP"));
        assertFalse(front().isFinishing());
        // A wrong attempt leaves the stored code as it was, so it can still be used.
        assertEquals(code, server.store.otps.get("7000000001"));
    }

    @Test
    public void anUnknownGoogleAccountSignsUpThenLogsInStraightHome() {
        // Adds a device account of type "com.google", which the sign-in button reads.
        shadowOf(AccountManager.get(app)).addAccount(new Account("lee.brown@gmail.example", "com.google"));
        launch(LoginActivity.class);
        click(R.id.google_sign_in_btn);
        waitFor("the Google sign-up screen", () -> front() instanceof GoogleSignUpActivity);
        assertTrue(shows("lee.brown@gmail.example"));
        verifyPhone(R.id.phone_edt, "7000000002");
        click(R.id.ll_register);
        waitFor("the home screen", () -> front() instanceof MainActivity);
        Activity home = front();
        // The first name is taken from the part of the address before the @.
        assertEquals("lee.brown", new SessionManager(app).getUserDetails().get("user_first_name"));
        assertEquals("2", new SessionManager(app).getUserDetails().get("logintype"));

        // Logging out clears the session, so the second tap has to sign in through the server
        // again.
        new SessionManager(app).logoutUser();
        launch(LoginActivity.class);
        click(R.id.google_sign_in_btn);
        waitFor("the home screen again", () -> {
            // Fails at once if the sign-up screen comes back, because a known account must go
            // straight home. The wait ends only on a new home screen, not the earlier one.
            assertFalse(front() instanceof GoogleSignUpActivity);
            return front() instanceof MainActivity && front() != home;
        });
        assertEquals("7000000002", new SessionManager(app).getUserDetails().get("user_phone_number"));
    }

    @Test
    public void withNoGoogleAccountTheButtonDoesNothing() {
        Activity login = launch(LoginActivity.class);
        click(R.id.google_sign_in_btn);
        waitFor("the login screen back", () -> front() == login && !login.isFinishing());
        assertFalse(new SessionManager(app).isLoggedIn());
        // Still the two seeded users, so no account was created.
        assertEquals(2, server.store.list("users").size());
    }
}
