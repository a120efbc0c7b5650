// Stand-in for the card-tokenising billing service that EnterCardDetailsActivity hands card details to. It checks
// them as a card service would (the number's length and Luhn check digit, a month 1-12 and an expiry not yet
// past, a CVC of 3 or 4 digits) and answers, on the main thread, with a one-time token or the reason for refusing.
// It takes no payment. The token reads "tok_<last 4 digits>_<MMYY>_<random>", so the backend stand-in can list
// the card it stands for.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;

import java.util.Calendar;
import java.util.UUID;

public class Stripe {

    public interface TokenCallback {
        void onSuccess(String token);

        void onError(String message);
    }

    private final Handler handler;

    public Stripe(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /** expYear may have two digits (40) or four (2040). */
    public void createCardToken(String number, int expMonth, int expYear, String cvc, TokenCallback callback) {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        String error = null;
        if (!digits.matches("\\d{12,19}") || !luhn(digits)) {
            error = "Your card number is incorrect";
        } else if (expMonth < 1 || expMonth > 12 || year * 12 + expMonth < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            error = "Your card's expiry date is invalid or has passed";
        } else if (cvc == null || !cvc.matches("\\d{3,4}")) {
            error = "Your card's security code is invalid";
        }
        final String refusal = error;
        final String token = String.format("tok_%s_%02d%02d_%s", digits.substring(Math.max(0, digits.length() - 4)),
                expMonth, year % 100, UUID.randomUUID().toString().substring(0, 8));
        handler.post(() -> {
            if (refusal != null) {
                callback.onError(refusal);
            } else {
                callback.onSuccess(token);
            }
        });
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
