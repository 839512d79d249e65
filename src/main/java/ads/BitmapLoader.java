/*
 * Thin static wrappers over BitmapFactory decoding and BitmapUtil rotation; one overload reads the
 * stored latitude to decide whether to rotate at all.
 */
package ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import alarm.ui.BitmapUtil;
import app.data.AppSettings;

/**
 * Decodes the app's drawables and turns moon images for the southern hemisphere, where the moon
 * is seen upside down compared with the northern view.
 */
public abstract class BitmapLoader {

    public static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    /**
     * options may be null; its inSampleSize shrinks the decoded bitmap.
     */
    public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(res, id, options);
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        // Rotates whatever the latitude; the Context overload is the one that turns only for the
        // south.
        return BitmapUtil.rotateBitmap(source, angle);
    }

    /**
     * Rotates by angle degrees only when the stored latitude is south of the equator.
     */
    public static Bitmap rotateBitmap(Context context, Bitmap source, int angle) {
        // A latitude of exactly 0 counts as northern. In that case the same Bitmap instance comes
        // back, not a rotated copy.
        return AppSettings.getLatitude(context) < 0 ? BitmapUtil.rotateBitmap(source, angle) : source;
    }
}
