// Stand-in for Google's reCAPTCHA client (com.google.android.recaptcha:recaptcha), which is not
// served here: an action names what the token is asked for.
package com.google.android.recaptcha;

public final class RecaptchaAction {
    final String action;

    private RecaptchaAction(String action) {
        this.action = action;
    }

    public static RecaptchaAction custom(String customAction) {
        return new RecaptchaAction(customAction);
    }
}
