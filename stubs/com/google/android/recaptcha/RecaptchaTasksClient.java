// Stand-in for Google's reCAPTCHA client (com.google.android.recaptcha:recaptcha), which is not
// served here.
package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;

public interface RecaptchaTasksClient {
    Task<String> executeTask(RecaptchaAction action);
}
