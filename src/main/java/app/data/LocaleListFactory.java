/*
 * Builds an Android LocaleList from a locale array for applyLocale.
 */
package app.data;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListFactory {

    public static LocaleList toLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
