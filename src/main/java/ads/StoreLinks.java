/*
 * Builds the store and share addresses that the rate, developer-page and share actions open; each
 * market-scheme address has a web address that callers try when the first cannot be opened.
 */
package ads;

import android.content.Context;

import com.quaveren.moonphasecalendar.R;

public abstract class StoreLinks {
    
    public static String getDeveloperMarketUrl() {
        return "market://developer?id=ExampleDeveloper";
    }

    public static String getDeveloperWebUrl() {
        return "http://play.google.com/store/apps/developer?id=ExampleDeveloper";
    }

    /**
     * Takes the running package name, so each build opens its own listing.
     */
    public static String getMarketUrl(Context context) {
        return "market://details?id=" + context.getPackageName();
    }
    public static String getWebUrl(Context context) {
        return "http://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * The shared links are fixed strings, not built from the package name.
     */
    public static String getShareText(Context context) {
        return String.format("%s: \n%s\n%s",
                context.getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=com.example.moonphasecalendar",
                "https://itunes.apple.com/app/idAPP_STORE_ID");
    }
}
