package app.compat;

import android.content.Context;
import android.os.UserManager;

public abstract class UserManagerCompat {
    /**
     * Returns whether the calling user is running in an "unlocked" state.
     *
     * @return {@code true} if the user is unlocked.
     */
    public static boolean isUserUnlocked(Context context) {
        return Api24Impl.isUserUnlocked(context);
    }

    abstract static class Api24Impl {
        static boolean isUserUnlocked(Context context) {
            // UserManager.isUserUnlocked needs API level 24, so callers must run on 24 or newer.
            return context.getSystemService(UserManager.class).isUserUnlocked();
        }
    }
}
