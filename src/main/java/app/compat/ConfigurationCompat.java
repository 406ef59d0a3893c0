/*
 * Reads the locale list of a Configuration with the platform getLocales call and wraps it in
 * LocaleListCompat.
 */
package app.compat;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class ConfigurationCompat {

    public static LocaleListCompat getLocales(Configuration config) {
        return LocaleListCompat.wrap(Api24Impl.getLocales(config));
    }

    abstract static class Api24Impl {
        static LocaleList getLocales(Configuration configuration) {
            return configuration.getLocales();
        }
    }
}
