// Stand-in for Google's reCAPTCHA client (com.google.android.recaptcha:recaptcha), which is not
// served here. Its client hands out a fresh token "siteKey:action:nonce" for each action; the
// server stand-in accepts tokens of that form. No challenge is shown.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class Recaptcha {
    public static Task<RecaptchaTasksClient> getTasksClient(Application application, final String siteKey) {
        return Tasks.forResult(action -> Tasks.forResult(siteKey + ":" + action.action + ":" + UUID.randomUUID()));
    }
}
