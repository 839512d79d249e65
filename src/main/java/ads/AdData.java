/*
 * Keeps a static, in-memory catalogue of two house-ad entries built from string and drawable
 * resources, plus a shared rotation counter. loadAdData must run before getAdJson can return a
 * real entry; it builds the whole array first and then swaps it in. Callers read the counter, pass
 * it to getAdJson, which folds it into range, and read fields through the getters, which throw
 * JSONException for any missing key.
 */
package ads;

import android.content.Context;

import com.quaveren.moonphasecalendar.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The house ads that FallbackAdProvider rotates through: this app's store page and the
 * developer's other apps. Each entry holds two title lines, a link, and the logo and background
 * as drawable ids written as decimal strings.
 */
public abstract class AdData {

    /**
     * Only ever replaced as a whole by loadAdData. It starts empty, so lookups made before loading
     * take getAdJson's empty case.
     */
    private static JSONArray ads = new JSONArray();
    /**
     * Not bounded here: any int, negative included, is valid because getAdJson folds it into
     * range.
     */
    private static int counter = 0;

    public static void loadAdData(Context context) {
        JSONArray list = new JSONArray();
        list.put(entry(context.getString(R.string.app_name), context.getString(R.string.rateMessage),
                StoreLinks.getWebUrl(context), R.drawable.ic_thumb_up, R.drawable.rect_grad));
        list.put(entry(context.getString(R.string.pocket_weather), context.getString(R.string.apps),
                StoreLinks.getDeveloperWebUrl(), R.drawable.ic_apps, R.drawable.rect_grad_app_yellow));
        ads = list;
    }

    private static JSONObject entry(String title1, String title2, String link, int logo, int background) {
        JSONObject ad = new JSONObject();
        try {
            ad.put("title1", title1).put("title2", title2).put("link", link)
                    .put("logo", String.valueOf(logo)).put("background", String.valueOf(background));
        } catch (JSONException e) {
            // The partly filled object is still returned, so a getter called later may throw for
            // the keys it lacks.
            AppUtils.logError(e, "AppCodeAD", "37");
        }
        return ad;
    }

    public static int getCounter() {
        return counter;
    }

    public static void setCounter(int value) {
        counter = value;
    }

    /**
     * The counter wraps around the catalogue; an empty one, before loadAdData, gives an empty
     * entry.
     */
    public static JSONObject getAdJson(int index) {
        // floorMod keeps negatives in range: with two entries, index 5 gives 1 and index -1 gives
        // 1. The length check comes first because floorMod by zero would throw
        // ArithmeticException.
        return ads.length() == 0 ? new JSONObject() : ads.optJSONObject(Math.floorMod(index, ads.length()));
    }

    public static String getTitle1(JSONObject ad) throws JSONException {
        // getString throws for a missing key, which is what happens on the empty object returned
        // before loading.
        return ad.getString("title1");
    }

    public static String getTitle2(JSONObject ad) throws JSONException {
        return ad.getString("title2");
    }

    public static String getLink(JSONObject ad) throws JSONException {
        return ad.getString("link");
    }

    public static String getLogoRes(JSONObject ad) throws JSONException {
        return ad.getString("logo");
    }

    public static String getBackground(JSONObject ad) throws JSONException {
        return ad.getString("background");
    }
}
