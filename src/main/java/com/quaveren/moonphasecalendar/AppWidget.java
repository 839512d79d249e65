/*
 * Renders the home-screen moon widget. For each widget id it builds RemoteViews with the current
 * moon image, illumination percentage and phase name, shaped by per-widget settings that
 * AppWidgetConfigureActivity stores, and pushes them through AppWidgetManager. A widget with no
 * stored settings gets defaults written and the configuration screen launched. Lifecycle callbacks
 * start and stop BootReceiver's periodic updates and delete a removed widget's settings. Any
 * broadcast with a non-empty action refreshes every widget.
 */
package com.quaveren.moonphasecalendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.data.AppSettings;
import app.data.SunCalc;

import ads.BitmapLoader;
import ads.AppUtils;

import java.util.Locale;
import java.util.Random;

import alarm.ui.MoonFragment;

public class AppWidget extends AppWidgetProvider {

    /**
     * From Android 12 (API S) on, PendingIntents must state their mutability, so FLAG_IMMUTABLE
     * replaces FLAG_UPDATE_CURRENT there rather than being added to it.
     */
    private static int pendingIntentFlags=PendingIntent.FLAG_UPDATE_CURRENT;
    static{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
    }

    public static int[] getWidgetIds(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return getWidgetIdsFor(context,appWidgetManager);
    }

    /**
     * Ids of every placed widget of this provider class. The array is empty when none are placed.
     */
    public static int[] getWidgetIdsFor(Context context,AppWidgetManager appWidgetManager){
        final ComponentName appWidget = new ComponentName(context.getPackageName(), AppWidget.class.getName());
        return appWidgetManager.getAppWidgetIds(appWidget);
    }

    /**
     * Reads the layout from the widget's provider info, sets a click intent, then draws inside one
     * try block. Any drawing failure falls back to a blank image and blank text, and the views are
     * still pushed at the end.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        // Construct the RemoteViews object
        final RemoteViews views=new RemoteViews(context.getPackageName(), appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout);

        // Attach an on-click listener to the widget
        final Random r=new Random();
        final Intent intent=new Intent(context, MainActivity.class);
        intent.putExtra("location", "");
        // Request code 0 is shared by all widgets, so PendingIntents are told apart by the intent
        // data. The data embeds the widget id plus a random 0–2999. For example, widget 12 with
        // random 457 gives ".../#togetituniqie12457/12".
        final Uri uri=Uri.withAppendedPath(Uri.parse("myapp://widget/id/#togetituniqie" + appWidgetId+r.nextInt(3000)), String.valueOf(appWidgetId));
        // Intent
        intent.setData(uri);

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags);
        views.setOnClickPendingIntent(R.id.widgetRelativeLayout, pendingIntent);

        // Image
        try {
            long now=System.currentTimeMillis()/1000;
            // The same times array feeds both the image lookup and the phase name, so the two
            // agree.
            final long[] times= SunCalc.moonPhaseTimes(now,8);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and half height, a quarter of the pixels, which keeps the
            // bitmap sent through RemoteViews small.
            options.inSampleSize = 2;
            final int resourceId=MoonFragment.getMoonImageId(now,times);
            final Bitmap scaledBitmap = BitmapLoader.decodeResource(context.getResources(), resourceId, options);
            // A negative stored latitude, south of the equator, turns the image 180 degrees.
            final Bitmap bitmap=(AppSettings.getLatitude(context) < 0) ? BitmapLoader.rotateBitmap(scaledBitmap,180f) : scaledBitmap;

            views.setViewVisibility(R.id.image, View.VISIBLE);
            views.setImageViewBitmap(R.id.image, bitmap);

            // Illumination
            String preference=AppWidgetConfigureActivity.getWidgetPref(context, appWidgetId, "illumination");
            // An empty illumination setting marks an unconfigured widget, which shows everything.
            // The value is a fraction that "%.0f%%" rounds, so 0.736 shows as "74%".
            if((preference.isEmpty() || preference.equals("1"))) {
                final double illumination=SunCalc.moonIllumination(now);
                views.setTextViewText(R.id.illumination, String.format(Locale.getDefault(), "%.0f%%", illumination * 100));
            }
            else
                views.setTextViewText(R.id.illumination, "");
            // Name
            if(preference.isEmpty() || AppWidgetConfigureActivity.getWidgetPref(context, appWidgetId, "name").equals("1"))
                views.setTextViewText(R.id.phaseName, SunCalc.moonPhaseName(context,now,times));
            else
                views.setTextViewText(R.id.phaseName, "");
            // Background
            if(preference.isEmpty() || AppWidgetConfigureActivity.getWidgetPref(context, appWidgetId, "background").equals("1"))
                views.setViewVisibility(R.id.background, View.VISIBLE);
            else
                views.setViewVisibility(R.id.background,View.GONE);
            // Not configured yet: store defaults and open the configuration screen
            if(preference.isEmpty()) {
                try {
                    AppWidgetConfigureActivity.setWidgetPref(context, appWidgetId, "illumination", "1");
                    AppWidgetConfigureActivity.setWidgetPref(context, appWidgetId, "name", "1");
                    AppWidgetConfigureActivity.setWidgetPref(context, appWidgetId, "background", "1");
                    final Intent configIntent = new Intent(context, AppWidgetConfigureActivity.class);
                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    final Uri data = Uri.withAppendedPath(Uri.parse("myapp://widget/id/#togetituniqie" + appWidgetId+r.nextInt(3000)), String.valueOf(appWidgetId));
                    configIntent.setData(data);
                    configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(configIntent);
                }catch (Exception ex){
                    AppUtils.logError(ex,"moonCodeAW","93");
                }
            }
        }catch (Exception ex){
            AppUtils.logError(ex, "moonCodeAW","96");
            views.setViewVisibility(R.id.image, View.INVISIBLE);
            views.setTextViewText(R.id.illumination, "");
            views.setTextViewText(R.id.phaseName, "");
        }

        // Tell the AppWidgetManager to perform an update on the current widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            }catch (Exception exc){
                Log.e("moonCodeAW","AW84 "+exc.getMessage());
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the three keys that updateWidget and the configure screen write for this id.
        for (int appWidgetId : appWidgetIds) {
            try {
                AppWidgetConfigureActivity.removeWidgetPref(context, appWidgetId, "illumination");
                AppWidgetConfigureActivity.removeWidgetPref(context, appWidgetId, "name");
                AppWidgetConfigureActivity.removeWidgetPref(context, appWidgetId, "background");
            }catch (Exception ex){
                Log.e("moonCodeAW","AW98 "+ex.getMessage());
            }
        }
    }

    @Override
    public void onDisabled(Context context)   {
        try{
            BootReceiver.cancelWidgetUpdates(context);
        }catch (Exception exc){
            Log.e("moonCodeAW","AW122 "+exc.getMessage());
        }
    }

    @Override
    public void onEnabled(Context context)   {
        try {
            BootReceiver.scheduleWidgetUpdates(context);
        } catch (Exception exc) {
            Log.e("moonCodeAW", "AW111 " + exc.getMessage());
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, such as update or delete, to the
        // callbacks above. The extra onUpdate pass below covers all ids and runs after
        // AppSettings.applyLocale.
        super.onReceive(context, intent);
        try {
            AppSettings.applyLocale(context,false);
            BootReceiver.receiveInBackground(context);
            if (intent.getAction() != null && !intent.getAction().isEmpty()) {
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appIDs = getWidgetIdsFor(context,appWidgetManager);
                onUpdate(context, appWidgetManager, appIDs);
            }
        }catch (Exception exc){
            Log.e("moonCodeAW","AW145 "+exc.getMessage());
        }
    }

}
