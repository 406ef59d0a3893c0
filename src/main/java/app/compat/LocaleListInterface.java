/*
 * Common locale-list surface: size, emptiness, indexed lookup, language tags and the backing
 * object.
 */
package app.compat;

import java.util.Locale;

interface LocaleListInterface {
    Object unwrap();

    Locale get(int index);

    boolean isEmpty();

    int size();

    String toLanguageTags();
}
