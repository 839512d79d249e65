/*
 * Static helpers that build and edit ARGB_8888 bitmaps for icons and dial graphics. They tint a
 * resource icon, place a scaled image, overlay one bitmap on another, draw grey ring segments from
 * rise and set entries, draw a yellow progress ring, and rotate a bitmap. Most helpers draw
 * through a Canvas onto a bitmap passed in, so that bitmap must be mutable and is painted over in
 * place. Angles given to the arc helpers are degrees with 0 at the top. The code subtracts 90
 * because Canvas arcs start at three o'clock and run clockwise.
 */
package alarm.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;

import androidx.core.content.ContextCompat;

import app.data.SunCalc;

import ads.BitmapLoader;

import java.util.ArrayList;

public abstract class BitmapUtil {

    /**
     * Returns a copy of drawable resource id with every visible pixel recoloured. The color
     * parameter is a colour resource id resolved through getColor, not an ARGB value.
     */
    static Bitmap loadTintedIcon(Context context, int id, int color) {
        Bitmap source;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        // When BitmapLoader yields null, the resource is cast to VectorDrawable and rasterised. If
        // that cast or any later step throws, the catch returns source as it stands: the untinted
        // bitmap, or null.
        source = BitmapLoader.decodeResource(context.getResources(), id);
        try {
            if (source == null) {
                source = vectorToBitmap((VectorDrawable) ContextCompat.getDrawable(context, id));
            }

            Paint p = new Paint();
            p.setColor(context.getResources().getColor(color));
            // SRC_IN keeps each source pixel's alpha and replaces its colour with the filter
            // colour, so transparent areas stay transparent.
            p.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(color),
                    PorterDuff.Mode.SRC_IN));

            Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), conf);
            Canvas canvas = new Canvas(dest);
            canvas.drawBitmap(source, 0, 0, p);
            return dest;
        } catch (Exception ex) {
            // Fall back to the untinted bitmap
        }
        return source;
    }


    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        // Rasterises at the drawable's intrinsic pixel size.
        Bitmap icon = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(icon);
        // A drawable paints only inside its bounds, so the bounds are set to the whole canvas
        // before draw.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return icon;
    }

    /**
     * Draws the source into a new bitmap of the given size, placed and scaled
     * relative to a reference width of 1024 px.
     */
    static Bitmap drawScaled(Bitmap source, int newWidth, int newHeight) {
        // Offsets are laid out for a 1024 px wide target and multiplied by newWidth/1024. For
        // newWidth 512 the scale is 0.5, and the source lands in a 75 px square from x 218 to 293
        // and y -15 to 60. Its top 15 px fall above the bitmap and are cut off.
        final double scale = ((newWidth * 1.) / 1024.);
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawARGB(0, 0, 0, 0);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // When a bitmap is drawn, only the paint's alpha is used, and full alpha draws the source
        // without fading.
        paint.setColor(Color.parseColor("#FFFFFFFF"));

        Rect src = new Rect();
        // The whole source is mapped onto the destination square, so it is stretched to that
        // square whatever its aspect ratio.
        src.set(0, 0, source.getWidth(), source.getHeight());

        Rect dst = new Rect();
        // newWidth / 2 is integer division, so for an odd width the centre rounds down before the
        // scaled offsets are added.
        dst.set((int) (newWidth / 2 - 75 * scale),
                (int) (0 - 30 * scale),
                (int) (newWidth / 2 + 75 * scale),
                (int) (150 * scale - 30 * scale));
        c.drawBitmap(source, src, dst, paint);
        return bitmap;
    }

    /**
     * Overlays source over destination.
     */
    static void overlayBitmap(Bitmap dst, Bitmap source) {
        // Draws onto dst in place, so dst must be a mutable bitmap.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        paint.setColor(Color.parseColor("#FFFFFFFF"));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Canvas c = new Canvas(dst);
        Rect src = new Rect();
        // One rectangle, sized to dst, serves as both source and destination. The top-left
        // dst-sized region of source is therefore drawn one to one at the same position, unscaled.
        src.set(0, 0, dst.getWidth(), dst.getHeight());
        c.drawBitmap(source, src, src, paint);
    }


    /**
     * Draws a ring segment from angle to angleEnd (degrees, 0 at the top) on the bitmap.
     */
    private static void drawArcSegment(Bitmap src, double angle, double angleEnd, int color) {
        int w = src.getWidth();
        int h = src.getHeight();
        Canvas c = new Canvas(src);
        c.drawARGB(0, 0, 0, 0);
        // The wedge's outer edge is inset 9 px from the bitmap edges. The clear below is 3 px
        // further in, so the visible band is 3 px wide.
        final int stroke = 9;
        // Adding 360 keeps the sweep positive when the segment crosses 0. Example: angle 300 and
        // angleEnd 30 give angleEnd 390, sweep 90 and canvas start 210, so the segment runs
        // clockwise from 300 through the top to 30.
        if (angleEnd < angle) {
            angleEnd += 360;
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        p.setColor(color);

        RectF r = new RectF();
        r.set(stroke, stroke, w - stroke, h - stroke);
        // useCenter true fills a wedge reaching to the centre; the next drawArc erases its inner
        // part.
        c.drawArc(r, (float) angle - 90.f, Math.abs((float) (angleEnd - angle)), true, p);

        // Clear the inner part so only a ring remains
        r.set(stroke + 3, stroke + 3, w - stroke - 3, h - stroke - 3);
        p.setColor(Color.parseColor("#55FFFFFF"));
        // CLEAR makes every covered pixel transparent whatever the paint colour. It also erases
        // anything already drawn inside that inner wedge.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawArc(r, (float) angle - 90.f, Math.abs((float) (angleEnd - angle)), true, p);

    }


    /**
     * Draws grey ring segments between the rise and set angles found in the entries
     * and the given start and end angles.
     */
    static void drawArcs(Bitmap src,
                         ArrayList angles,
                         double angleStart,
                         double angleEnd,
                         boolean southern) {
        // A value of -1 marks an event as not found. The loop keeps the last rising entry and the
        // last setting entry and skips meridian entries; positions[0] is taken as the angle and
        // time orders the two events.
        double moonriseAt = -1;
        long moonriseAtTime = 0;
        double moonsetAt = -1;
        long moonsetAtTime = 0;
        for (Object o : angles) {
            // Every element must be a SunCalc.AstroEntry, or this cast throws ClassCastException.
            SunCalc.AstroEntry entry = (SunCalc.AstroEntry) o;
            if (entry.isIncreasing) {
                moonriseAt = entry.positions[0];
                moonriseAtTime = entry.time;
            } else if (!entry.isMeridian) {
                moonsetAt = entry.positions[0];
                moonsetAtTime = entry.time;
            }
        }

        if ((moonriseAt == -1) && (moonsetAt == -1))
            return;

        // Each southern arc runs the other way round from its northern counterpart, for example
        // from set to rise where the northern branch runs from rise to set.
        if (southern) {
            if (moonriseAt == -1) {
                // No rise: from moonset to the start angle
                drawArcSegment(
                        src,
                        moonsetAt,
                        angleStart,
                        0xFF888888);
            } else if (moonsetAt == -1) {
                // No set: from the end angle to moonrise
                drawArcSegment(
                        src,
                        angleEnd,
                        moonriseAt,
                        0xFF888888);
            } else if (moonriseAtTime < moonsetAtTime) {
                // Rise before set: from moonset to moonrise
                drawArcSegment(
                        src,
                        moonsetAt,
                        moonriseAt,
                        0xFF888888);
            } else {
                // Set before rise: from the end angle to moonrise
                drawArcSegment(
                        src,
                        angleEnd,
                        moonriseAt,
                        0xFF888888);
                // and from moonset to the start angle
                drawArcSegment(
                        src,
                        moonsetAt,
                        angleStart,
                        0xFF888888);
            }
        } else {
            if (moonriseAt == -1) {
                // No rise: from the start angle to moonset
                drawArcSegment(
                        src,
                        angleStart,
                        moonsetAt,
                        0xFF888888);
            } else if (moonsetAt == -1) {
                // No set: from moonrise to the end angle
                drawArcSegment(
                        src,
                        moonriseAt,
                        angleEnd,
                        0xFF888888);
            } else if (moonriseAtTime < moonsetAtTime) {
                // Rise before set: one segment from moonrise to moonset.
                drawArcSegment(
                        src,
                        moonriseAt,
                        moonsetAt,
                        0xFF888888);
            } else {
                // Set before rise needs two segments. Example: set at 40 earlier and rise at 200
                // later draw 200 to angleEnd here, then angleStart to 40.
                drawArcSegment(
                        src,
                        moonriseAt,
                        angleEnd,
                        0xFF888888);
                // The second segment runs from the start angle to moonset.
                drawArcSegment(
                        src,
                        angleStart,
                        moonsetAt,
                        0xFF888888);
            }
        }
    }


    /**
     * alpha and angle are one-element arrays read at index 0. When not reversed, alpha[0] is
     * raised by 360 in place and the caller keeps the new value. Example: alpha 30 and angle 120
     * become start 390 - 90 = 300 and sweep 120 - 390 = -270.
     */
    static void drawProgressRing(Bitmap bitmap, double[] alpha, double[] angle, boolean reversed) {
        if (!reversed) {
            alpha[0] += 360.0f;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Canvas c = new Canvas(bitmap);
        c.drawARGB(0, 0, 0, 0);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        p.setColor(Color.YELLOW);

        RectF r = new RectF();
        // The yellow wedge fills the full bitmap. The 3 px inset clear that follows leaves a 3 px
        // yellow band along the edge.
        r.set(0, 0, w, h);
        c.drawArc(r, (float) alpha[0] - 90.f, (float) (angle[0] - alpha[0]), true, p);

        r.set(3, 3, (w - 3), (h - 3));
        p.setColor(Color.parseColor("#00000000"));
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawArc(r, (float) alpha[0] - 90.f, (float) (angle[0] - alpha[0]), true, p);
    }


    /**
     * Rotates the bitmap by the angle (degrees) around its centre.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        // Draws into a new bitmap of the same size and leaves source unchanged. Corners rotated
        // past the bounds are clipped, and uncovered areas stay transparent.
        Bitmap mutableBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        Rect dst = new Rect();
        dst.set(0, 0, source.getWidth(), source.getHeight());

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        p.setColor(Color.parseColor("#FFFFFFFF"));
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // save and restore limit the rotation to this one draw.
        canvas.save();
        canvas.rotate(angle, source.getWidth() / 2, source.getHeight() / 2);
        canvas.drawBitmap(source, dst, dst, p);
        canvas.restore();
        return mutableBitmap;
    }


}
