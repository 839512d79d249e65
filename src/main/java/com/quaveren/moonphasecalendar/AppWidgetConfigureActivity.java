/*
 * Lets the user pick which parts of one widget to show, with a live preview: illumination, phase
 * name and background. The choices are stored as "1" or "0" strings in a private SharedPreferences
 * file under keys of the form appwidget_<id>_<key>. The static pref helpers are shared with
 * AppWidget, which reads them on every update and removes them on delete. The three boolean fields
 * start true, are loaded in onCreate, change with the checkboxes, and are written back by the add
 * button, which then redraws the widget and returns RESULT_OK with the id.
 */
package com.quaveren.moonphasecalendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.AppSettings;
import app.data.SunCalc;

import ads.BitmapLoader;
import ads.AppUtils;

import java.util.Locale;

import alarm.ui.MoonFragment;

public class AppWidgetConfigureActivity extends Activity {
    /**
     * Taken from the launch intent's extras. It stays INVALID_APPWIDGET_ID when no id was sent.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean illumination=true;
    private boolean name=true;
    private boolean background=true;

    // Write the value of the given key to the SharedPreferences object for this widget
    static void setWidgetPref(Context context, int appWidgetId, String key, String text) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getWidgetPref right after already sees the value. Example key: "appwidget_7_name".
        SharedPreferences.Editor prefs = context.getSharedPreferences("AppWidgetConfigureActivity", MODE_PRIVATE).edit();
        prefs.putString("appwidget_" + appWidgetId + "_" + key, text);
        prefs.apply();
    }

    static void removeWidgetPref(Context context, int appWidgetId,String key) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("AppWidgetConfigureActivity", MODE_PRIVATE).edit();
        // After removal, getWidgetPref returns "" for this key again, the same as for a
        // never-configured widget.
        prefs.remove("appwidget_" + appWidgetId+"_"+key);
        prefs.apply();
    }

    // Read the value of the given key from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    static String getWidgetPref(Context context, int appWidgetId,String key) {
        // Callers rely on the empty string, never null, to detect an unconfigured widget.
        SharedPreferences prefs = context.getSharedPreferences("AppWidgetConfigureActivity", MODE_PRIVATE);
        String value = prefs.getString("appwidget_" + appWidgetId+"_"+key, null);
        return (value != null) ? value :"";
    }

    /**
     * The prefs are written before updateWidget so it draws the new choices. Because illumination
     * is now non-empty, updateWidget does not reopen this screen.
     */
    View.OnClickListener addButtonListener=new View.OnClickListener() {
        public void onClick(View v) {
            final Context context=AppWidgetConfigureActivity.this;

            setWidgetPref(context,mAppWidgetId,"illumination",illumination ? "1" : "0");
            setWidgetPref(context,mAppWidgetId,"name",name?"1":"0");
            setWidgetPref(context,mAppWidgetId,"background",background?"1":"0");

            // It is the responsibility of the configuration activity to update the app widget
            AppWidget.updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    public AppWidgetConfigureActivity() {
        super();
    }

    /**
     * Each checkbox handler stores its flag and redraws the whole preview from the three fields.
     */
    private void onIlluminationChecked(CompoundButton buttonView, boolean isChecked) {
        illumination=isChecked;
        refreshPreview(getApplicationContext());
    }

    private void onNameChecked(CompoundButton buttonView, boolean isChecked) {
        name=isChecked;
        refreshPreview(getApplicationContext());
    }

    private void onBackgroundChecked(CompoundButton buttonView, boolean isChecked) {
        background=isChecked;
        refreshPreview(getApplicationContext());
    }

    /**
     * Draws the same parts as AppWidget.updateWidget onto this activity's own views, but from the
     * fields instead of the stored prefs. inSampleSize 4 gives a quarter of the width and height.
     * Both texts are cleared first, so a failure leaves them empty.
     */
    private void refreshPreview(Context context){

        if(context==null)
            return;
        final TextView illuminationTxt=findViewById(R.id.illumination);
        final TextView nameTxt=findViewById(R.id.phaseName);
        final ImageView image = findViewById(R.id.image);
        final LinearLayout backgroundLay = findViewById(R.id.background);

        illuminationTxt.setText("");
        nameTxt.setText("");
        try{
            long now=System.currentTimeMillis()/1000;
            final long[] times= SunCalc.moonPhaseTimes(now,8);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            final int resourceId=MoonFragment.getMoonImageId(now,times);
            final Bitmap scaledBitmap = BitmapLoader.decodeResource(context.getResources(), resourceId, options);
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(scaledBitmap);
            // Illumination
            if(illumination) {
                final double illuminationVal=SunCalc.moonIllumination(now);
                illuminationTxt.setText(String.format(Locale.getDefault(), "%.0f%%", illuminationVal * 100));
            }
            else
                illuminationTxt.setText("");
            // Name
            if(name)
                nameTxt.setText(SunCalc.moonPhaseName(context,now,times));
            else
                nameTxt.setText("");
            // Background
            backgroundLay.setVisibility(background? View.VISIBLE : View.GONE);

        } catch (Exception exc){
            illuminationTxt.setText("");
            nameTxt.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyLocale(this,false);
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
            finish();
        }
        setContentView(R.layout.app_widget_configure);
        final Button addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(addButtonListener);

        // Read last values
        final Context context=this.getApplicationContext();
        try {
            // An empty illumination pref means a new widget: all options are on and the button
            // keeps its layout label. When AppWidget opens this screen it has already written "1"
            // defaults, so that path loads them and shows OK.
            if (getWidgetPref(context, mAppWidgetId, "illumination").isEmpty()) {
                illumination = name = background = true;
            } else {
                illumination = "1".equals(getWidgetPref(context, mAppWidgetId, "illumination"));
                name = "1".equals(getWidgetPref(context, mAppWidgetId, "name"));
                background = "1".equals(getWidgetPref(context, mAppWidgetId, "background"));
                addButton.setText(R.string.ok);
            }
        }catch (Exception ex){
            AppUtils.logError(ex,"moonCodeAWCA","93");
            illumination = name = background = true;
        }

        AppWidgetConfigureActivity activity=this;

        // Illumination
        final CheckBox illuminationCheckBox = findViewById(R.id.illuminationValue);
        // Each box is checked before its listener is attached, so setup triggers no handler. The
        // single refreshPreview at the end draws once.
        illuminationCheckBox.setChecked(illumination);
        illuminationCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> activity.onIlluminationChecked(buttonView,isChecked));
        // Name
        final CheckBox nameCheckBox = findViewById(R.id.phaseNameValue);
        nameCheckBox.setChecked(name);
        nameCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> activity.onNameChecked(buttonView,isChecked));
        // Background
        final CheckBox backgroundCheckBox = findViewById(R.id.backgroundValue);
        backgroundCheckBox.setChecked(background);
        backgroundCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> activity.onBackgroundChecked(buttonView,isChecked));

        refreshPreview(context);
    }

}
