/*
 * Backs the locale-list interface with an android LocaleList and forwards each query to it;
 * equality and hashing also follow the wrapped list.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

final class LocaleListWrapper implements LocaleListInterface {
	private final LocaleList localeList;

	/**
	 * The argument must be a LocaleList, or the cast throws.
	 */
	LocaleListWrapper(Object localeList) {
		this.localeList = (LocaleList) localeList;
	}

	@Override
	public Locale get(int i) {
		return this.localeList.get(i);
	}

	@Override
	public boolean isEmpty() {
		return this.localeList.isEmpty();
	}

	@Override
	public int size() {
		return this.localeList.size();
	}

	@Override
	public String toLanguageTags() {
		return this.localeList.toLanguageTags();
	}

	@Override
	public Object unwrap() {
		return this.localeList;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the wrapped list with the other side's unwrapped object, so obj is expected to
		// be a LocaleListInterface.
		return this.localeList.equals(((LocaleListInterface) obj).unwrap());
	}

	@Override
	public int hashCode() {
		return this.localeList.hashCode();
	}

	@Override
	public String toString() {
		return this.localeList.toString();
	}
}
