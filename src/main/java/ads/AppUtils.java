package ads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.quaveren.moonphasecalendar.R;

import java.util.ArrayList;

import androidx.activity.result.ActivityResultLauncher;
import app.almanac.SoundItem;

/**
 * Static helpers only. Most methods catch every exception and log it, so a failure never reaches
 * the caller and is seen only in logcat.
 */
public abstract class AppUtils {
    

    
    /**
     * Muestra un diálogo para solicitar que el usuario califique la app.
     * Este método se encarga de mostrar el diálogo solo si se cumplen ciertas condiciones,
     * como el número de veces que se ha abierto la app o el tiempo desde la última solicitud.
     * Si el usuario acepta calificar la app, se guarda esa información para no volver a
     * mostrarle el diálogo.
     *
     * @param context El contexto de la aplicación.
     */
    public static void promptRate(final Context context) {
        try {
            // All three counters live in the "aData" preferences file, mode 0, and persist between
            // calls. The rate button's listener reopens the same file to set rateDone.
            final SharedPreferences settings = context.getSharedPreferences("aData", 0);
            int x = settings.getInt("rateNumber", 0);
            // With no stored timer, the default is "now", so the 10-day wait starts on the first
            // call. A stored 0 is also reset to now below.
            long y = settings.getLong("rateTimer", System.currentTimeMillis());
            final boolean z = settings.getBoolean("rateDone", false);
            if (y == 0) {
                y = System.currentTimeMillis();
            }
            // Every call bumps the counter and writes the timer back, even when no dialog follows.
            // This is what fixes the start time on the first call.
            final SharedPreferences.Editor editor = settings.edit();
            editor.putInt("rateNumber", x + 1);
            editor.putLong("rateTimer", y);
            editor.putBoolean("rateDone", z);
            editor.apply();
            if (!z) {
                // x is the count before this call's increment, so the earliest prompt is on the
                // 11th call since the last reset. 864000000 ms is 10 days (10 × 86,400,000). Both
                // limits must be met.
                if ((x >= 10) && (System.currentTimeMillis() >= (y + 864000000L))) {
                    // Resetting before showing means "Later", or dismissing the dialog, starts
                    // both the 10-call and the 10-day waits again. The 0 overwrites the x + 1
                    // stored above, through the same editor.
                    editor.putInt("rateNumber", 0);
                    editor.putLong("rateTimer", System.currentTimeMillis());
                    editor.putBoolean("rateDone", false);
                    editor.apply();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.rateTitle)
                            .setMessage(R.string.rateMessage)
                            .setPositiveButton(R.string.rateOk, 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // rateDone is set once this returns, whether or not a
                                            // store page opened, because openStoreListing handles
                                            // its own failures. Only this button stops future
                                            // prompts.
                                            openStoreListing(context);
                                            
                                            // Marca la valoración como hecha para no volver a preguntar
                                            final SharedPreferences.Editor editor = context.getSharedPreferences("aData", 0).edit();
                                            editor.putBoolean("rateDone", true);
                                            editor.apply();

                                        }
                                    }
                            )
                            .setNegativeButton(R.string.rateLater, 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Do nothing;
                                        }
                                    }
                            );
                    builder.create();
                    builder.show();
                    
                }
                
            }
        } catch (Exception e) {
            // Any failure, including failures building or showing the dialog, leaves the counters
            // as already applied.
            Log.e("appCodeMyC", "MC352" + e.getMessage());
        }
    }


    /**
     * findSongAsync calls this with the result of findSongByPath. If nothing matched, that is a
     * freshly constructed item with no fields set. It is null only if the search itself threw.
     */
    public interface SongCallback {
        void onSongFound(SoundItem song);
    }



    /**
     * Este método se utiliza para ejecutar una tarea en segundo plano y luego
     * ejecutar una tarea en la interfaz de usuario (UI). Es útil cuando se necesita
     * realizar una operación que puede bloquear la interfaz de usuario (como una llamada
     * a la red o a la base de datos) y se quiere evitar que la aplicación se congele.
     * <p>
     * El método toma dos argumentos: un Runnable para la tarea en segundo plano y otro
     * Runnable para la tarea en la interfaz de usuario. Si se pasa null para alguno
     * de los dos, se ejecutará solo la otra tarea.
     * <p>
     * La tarea en segundo plano se ejecuta en un nuevo hilo y la tarea en la interfaz
     * de usuario se ejecuta en el hilo principal de la aplicación utilizando runOnUiThread.
     * Si la tarea en segundo plano produce una excepción, esta se captura y se imprime
     * en el logcat.
     *
     * @param activity Activity que se utilizará para ejecutar la tarea en la UI.
     * @param bg       Runnable que se ejecutará en segundo plano.
     * @param ui       Runnable que se ejecutará en la UI.
     */
    public static void runInBackground(final Activity activity,
                                       final Runnable bg,
                                       final Runnable ui) {
        try {
            // With no Activity there is no UI thread to post to. Both tasks run on the caller's
            // thread, bg first.
            if (activity == null) {
                if (bg != null) bg.run();
                if (ui != null) ui.run();
                return;
            }

            // ui is posted only after bg returns normally. If bg throws, ui never runs and the
            // exception is only printed.
            final Runnable backgroundTask = () -> {
                try {
                    // Ejecutar tarea en segundo plano
                    if (bg != null) bg.run();
                    // Ejecutar tarea en UI
                    if (ui != null) {
                        // The Activity's lifecycle is not checked here, so ui may run after the
                        // Activity has finished and must tolerate that.
                        activity.runOnUiThread(ui);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            // Each call starts a new thread and returns a no handle. Concurrent calls are
            // unordered and cannot be cancelled.
            new Thread(backgroundTask).start();
        } catch (Exception e) {
            // Only failures creating or starting the thread reach here. Failures inside the tasks
            // are handled within the thread.
            logError(e, "appCodeMyC", "886");
        }
    }


    public static void runOnContext(final Context context,
                                    final Runnable bg,
                                    final Runnable ui) {
        try {
            // Only an Activity gets the background thread. With an application or service context,
            // bg runs inline on the caller's thread, so a call from the main thread blocks it
            // until bg finishes.
            if (context instanceof Activity) {
                runInBackground((Activity) context, bg, ui);
            } else {
                // Sin Activity: ejecuta en el hilo actual
                if (bg != null) bg.run();
                if (ui != null) ui.run();
            }
        } catch (Exception e) {
            logError(e, "appCodeMyC", "868");
        }
    }


    /**
     * Este método se utiliza para ejecutar una tarea en segundo plano y luego
     * ejecutar una tarea en la interfaz de usuario (UI). Es útil cuando se necesita
     * realizar una operación que puede bloquear la interfaz de usuario (como una llamada
     * a la red o a la base de datos) y se quiere evitar que la aplicación se congele.
     * <p>
     * Además de la vista, el método toma un bloque de código para la tarea en segundo plano
     * y un bloque de código para la tarea en la interfaz de usuario.
     * <p>
     * La tarea en segundo plano se ejecuta en un nuevo hilo. Si la vista pertenece a una
     * Activity, la tarea en la interfaz de usuario se ejecuta con runOnUiThread; si no,
     * se publica con view.post.
     * Si la tarea en segundo plano produce una excepción, esta se captura y se imprime
     * en el logcat.
     *
     * @param view La vista que llama al método.
     * @param bg   Bloque de código que se ejecutará en segundo plano.
     * @param ui   Bloque de código que se ejecutará en la UI.
     */
    public static void runOnView(final View view,
                                 final Runnable bg,
                                 final Runnable ui) {
        if (view != null) {
            try {
                final Context ctx = view.getContext();
                // A view whose context wraps an Activity, such as a themed wrapper, is not an
                // Activity instance. Such a view takes the view.post branch below.
                if (ctx instanceof Activity) {
                    // Si la View está dentro de una Activity, usa el flujo clásico en segundo plano + UI
                    final Activity activity = (Activity) ctx;
                    runInBackground(activity, bg, ui);
                } else {
                    // No hay Activity: ejecuta en segundo plano y publica la UI por view.post
                    // 1) Lanza la tarea bg en un hilo secundario
                    final Thread t = new Thread(() -> {
                        try {
                            bg.run();
                            // 2) Ejecuta ui en el hilo de la View
                            if (!view.post(ui)) {
                                // Si view.post devuelve false, no se pudo encolar: se ejecuta aquí.
                                ui.run();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    t.start();
                }
            } catch (Exception e) {
                // Failures here happen before any thread starts, so bg has not run yet and is not
                // run twice.
                try {
                    runOnContext(view.getContext(),bg,ui);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // Si ni siquiera hay View, corremos todo en el hilo actual
            try {
                // Both tasks run in order on the caller's thread. bg throwing skips ui.
                if (bg != null) bg.run();
                if (ui != null) ui.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Envía un resultado con la clave dada, guardando el valor en un Bundle bajo el nombre de extra indicado.
     *
     * @param fragment   El destino al que se entrega el resultado.
     * @param bundleKey  La clave con la que se envía el resultado.
     * @param extraValue El valor del extra que contiene el resultado.
     * @param extraName  El nombre del extra que contiene el resultado.
     */
    public static void sendFragmentResult(FragmentManager fragment, String bundleKey, String extraValue, String extraName) {
        // The bundle carries a single string under extraName. A null extraValue is stored as a
        // null entry.
        final Bundle result = new Bundle();
        result.putString(extraName, extraValue);
        
        fragment.setFragmentResult(bundleKey, result);
        
    }

    /**
     * Inicia una nueva activity.
     *
     * @param context   The context in which the activity will be started.
     * @param className The class name of the activity to be started.
     * @param value     The value to be passed as an extra to the new activity.
     * @param key       The key for the extra value.
     */
    public static void startActivityWithExtra(final Context context, final Class className, final String value, final String key) {
        try {
            final Intent intent = new Intent(context, className);
            // With a null value no extra is added, so the started Activity reads null for key.
            if (value != null) {
                intent.putExtra(key, value); // Adjuntar valor como extra
            }
            // No FLAG_ACTIVITY_NEW_TASK is added. Callers should pass an Activity context; a
            // failure to start is only logged.
            context.startActivity(intent); // Iniciar nueva actividad
        } catch (Exception e) {
            Log.e("appCodeMyC", "MC69: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Inicia una nueva activity desde una activity existente.
     *
     * @param activity  Activity desde donde se iniciará la nueva activity.
     * @param className Clase de la nueva activity a iniciar.
     * @param value     Valor opcional para pasar como extra a la nueva activity.
     * @param key       Clave del valor opcional.
     */
    public static void startActivityWithExtraFromActivity(final AppCompatActivity activity, final Class className, final String value, final String key) {
        try {
            final Intent intent = new Intent(activity, className);
            if (value != null) {
                intent.putExtra(key, value); // Adjuntar valor como extra
            }
            // A missing or undeclared Activity class is only logged under MC58. The caller gets no
            // signal.
            activity.startActivity(intent); // Iniciar nueva actividad
        } catch (Exception e) {
            Log.e("appCodeMyC", "MC58: " + e.getMessage());
            e.printStackTrace();
            
        }
    }


    /**
     * Inicia una actividad y espera un resultado.
     * Se utiliza un ResultLauncher para lanzar la actividad y esperar el resultado.
     *
     * @param activity  La actividad de inicio.
     * @param className La clase de actividad a iniciar.
     * @param value     El valor a pasar como extra.
     * @param key       La clave del valor a pasar.
     * @param launcher  El ResultLauncher a utilizar.
     */
    public static void startActivityForResultWithExtra(final AppCompatActivity activity, final Class className, final String value, final String key, final ActivityResultLauncher<Intent> launcher) {
        try {
            final Intent intent = new Intent(activity, className);
            if (value != null) {
                intent.putExtra(key, value);
            }
            // Failures are logged at debug level only, so a launch that fails is silent to the
            // caller.
            launcher.launch(intent);
        } catch (Exception e) {
            Log.d("appCodeMyC", "startNewActivityForResult");
            e.printStackTrace();
        }
    }

    /**
     * Verifica si la aplicación puede programar alarmas exactas.
     *
     * @param context el contexto de la aplicación.
     * @return true si la aplicación puede programar alarmas exactas,
     * false en caso contrario.
     **/


    public static boolean canScheduleExactAlarms2(Context context) {
        try {
            // Exact alarms need no user grant below Android 12 (S), so older versions report true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                return alarmManager.canScheduleExactAlarms();
            } else return true;
        } catch (Exception e) {
            // A failure also falls through to true, so errors read as "allowed".
            AppUtils.logError(e, "appCodeMyC", "945");
        }
        return true;
    }

    /**
     * Metodo para solicitar el permiso de programar alarmas exactas
     *
     * @param activity La activity a utilizar para solicitar el permiso.
     * @param callback Recibe si el permiso ya está concedido.
     */
    public static void requestExactAlarmPermission(final Activity activity, final PermissionCallback callback) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // canScheduleExactAlarms2 returns true on its own errors, so those also land in
                // this branch.
                if (canScheduleExactAlarms2(activity)) {
                    Log.d("appCodeMyC", "performAction(...);");
                    callback.onPermissionResult(true);
                } else if (activity.checkSelfPermission(Manifest.permission.SCHEDULE_EXACT_ALARM) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("appCodeMyC", "performAction(...);");
                    callback.onPermissionResult(true);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                    Log.d("appCodeMyC", "showInContextUI(...);");
                    // The callback gets false synchronously, before the request. A runtime request
                    // cannot grant exact alarms, so the system's page for them opens; a later grant
                    // does not come back through the callback.
                    callback.onPermissionResult(false);
                    activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
                } else {
                    Log.d("appCodeMyC", "requestPermissions(...);");
                    callback.onPermissionResult(false);
                    // Same as the rationale branch. Both report false and then open the page.
                    activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
                }
            } else {
                // Below S, the permission is treated as granted without asking.
                callback.onPermissionResult(true);
            }
        } catch (Exception e) {
            // A null callback or Activity ends here without any callback call.
            AppUtils.logError(e, "appCodeMyC", "994");
        }
    }


    public interface PermissionCallback {
        void onPermissionResult(boolean isGranted);
    }


    /**
     * Método isPhoneSilent
     * Comprueba si el teléfono vibrará al sonar: devuelve true si está en modo vibración,
     * o si no está en silencio, el volumen del timbre no es cero y la opción de vibrar
     * al sonar está activada; false en caso contrario.
     *
     * @param context Application context
     * @return True if the phone vibrates, false otherwise
     */
    public static boolean isPhoneSilent(Context context) {
        // Despite the name, this returns true only when an incoming ring would vibrate.
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            
            // Silent mode always gives false, even if the vibrate setting is on.
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    return true;
                }
                // In normal mode, both a non-zero ring volume and the "vibrate_when_ringing"
                // setting equal to 1 are needed. A missing setting counts as 0, so the result is
                // false.
                if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0
                        && 1 == Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A null AudioManager or a settings lookup failure ends here and yields false.
            logError(e, "appCodeMyC", "931");
        }
        return false;
    } // isPhoneSilent(final Context context)


    /**
     * onConfigClick can fire from the inline button, which leaves the dialog open, or from the
     * neutral button, which dismisses it first. The dialog from onDialogCreated lets the caller
     * close it.
     */
    public interface AlarmWarningListener {
        void onConfigClick();

        void onDialogCreated(AlertDialog dialog);
    }

    /**
     * Muestra un diálogo de advertencia con opciones para configurar las notificaciones de alarma.
     * El diálogo incluye un botón para omitir la configuración y la opción de "Configurar".
     *
     * @param context           El contexto de la aplicación.
     * @param showNeutralButton Si se muestra el botón neutral para abrir la configuración.
     * @param listener          Recibe los clics de configuración y el diálogo creado.
     * @return true si el diálogo se muestra correctamente, false en caso contrario.
     */
    @SuppressLint("BatteryLife")
    public static boolean showAdvancedAlarmsWarning(@NonNull final Context context, boolean showNeutralButton, @NonNull final AlarmWarningListener listener) {
        try {
            final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return false;
            }
            // With a null root, the layout's root layout parameters are ignored. The layout must
            // contain R.id.config, or the next line throws and the method returns false.
            final View view = inflater.inflate(R.layout.notification_alarm_info_warning, null);
            final Button config = view.findViewById(R.id.config);
            // This button does not dismiss the dialog. Closing it is left to the listener through
            // onDialogCreated.
            config.setOnClickListener(v -> listener.onConfigClick());

            final String title = context.getString(R.string.advanced_alarms);
            dlgAlert.setView(view)
                    .setTitle(title)
                    .setPositiveButton(R.string.ok, (dialog, i) -> {
                        try {
                            dialog.dismiss(); // Cerrar el diálogo actual
                        } catch (Exception e) {
                            logError(e, "appCodeMyC", "746");
                        }
                    });
            if (showNeutralButton) {
                // The neutral button reuses the title string as its label. It dismisses before
                // notifying, unlike the inline button.
                dlgAlert.setNeutralButton(R.string.advanced_alarms, (dialog, i) -> {
                    try {
                        dialog.dismiss();
                        listener.onConfigClick();
                    } catch (Exception e) {
                        logError(e, "appCodeMyC", "746");
                    }
                });
            }
            final AlertDialog showAlarmsInfoDialog = dlgAlert.create();
            showAlarmsInfoDialog.show();
            // This runs after show(). If it throws, the method returns false even though the
            // dialog is on screen.
            listener.onDialogCreated(showAlarmsInfoDialog);
            return true;
        } catch (Exception e) {
            Log.e("appCodeMyC", "MCAIW760" + e.getMessage());
        }
        return false;
    }

    /**
     * Obtiene el URI directo de la carátula del álbum.
     *
     * @param context Contexto de la app
     * @param albumId ID del álbum (Long)
     * @return URI del arte del álbum si existe, o null si no se encuentra
     */
    public static String getAlbumArt(Context context, long albumId) {
        // Three results are possible. A matching row gives the column value, or "" if the column
        // is absent. No row or a null cursor gives null. An exception gives "".
        String uri = "";
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri contentUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Audio.Albums._ID + "=?";
            String[] selectionArgs = new String[]{String.valueOf(albumId)};
            String[] projection = new String[]{
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM_ART
            };

            // The filter is a bound argument on _ID, so at most one album row matches.
            Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                if (columnIndex >= 0) {
                    uri = cursor.getString(columnIndex);
                }
                cursor.close();
                return uri;
            }
            // An album with no row still leaves an empty cursor to close.
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return null;
    }





    /**
     * Establece el resultado de la actividad actual con una clave y un valor, y termina la actividad.
     *
     * @param activity - La actividad actual.
     * @param value    - El valor del resultado.
     * @param key      - La clave del valor del resultado.
     */
    public static void finishWithResult(final AppCompatActivity activity, String value, String key) {
        try {
            final Intent returnIntent = new Intent();
            returnIntent.putExtra(key, value);
            activity.setResult(Activity.RESULT_OK, returnIntent); // Establece el resultado en OK
            activity.finish(); // Termina la actividad actual
        } catch (Exception e) {
            Log.d("appCodeMyC", "finishActivityWithResult");
            e.printStackTrace();
        }
    }



    /**
     * Método para buscar una canción de audio o un sonido por defecto basado en la ruta del archivo.
     *
     * @param context        El contexto de la actividad.
     * @param path           La ruta del archivo de canción de audio o el nombre del sonido por defecto a buscar.
     * @return El objeto SoundItem que contiene la información de la canción de audio encontrada.
     */
    public static SoundItem findSongByPath(final Context context,
                                           String path) {
        // A non-null item is always returned. With no match, or with a null context, it is the
        // fresh, unfilled item.
        SoundItem song_info = new SoundItem();
        if (context != null) {
            try {
                // Verificar si el archivo es un sonido predeterminado
                for (SoundItem item : new ArrayList<>(SoundItem.defaultSounds(context))) {
                    try {
                        if (item.getUri().toString().equals(path)) {
                            song_info = item;
                            return song_info; // Retorna el sonido encontrado
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Acceder al MediaStore para buscar el archivo de audio
                ContentResolver contentResolver = context.getContentResolver();
                Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                if (contentResolver != null) {
                    // A null projection fetches all columns, and the scan covers every external
                    // audio row until a match.
                    Cursor songCursor = contentResolver.query(songUri, null, null, null, null);
                    if (songCursor != null && songCursor.moveToFirst()) {
                        do {
                            try {
                                // Obtener información de la canción
                                int titleColumn = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                                String title = titleColumn >= 0 ? songCursor.getString(titleColumn) : "";

                                int artistColumn = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                                String artist = artistColumn >= 0 ? songCursor.getString(artistColumn) : "";

                                int durationColumn = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                                String duration = durationColumn >= 0 ? songCursor.getString(durationColumn) : "";

                                int dataColumn = songCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                                String filePath = dataColumn >= 0 ? songCursor.getString(dataColumn) : "";

                                int albumIdColumn = songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                                // getAlbumArt runs for each scanned row before the path check, so
                                // every row costs one extra query.
                                String albumArtUri = albumIdColumn >= 0 ? getAlbumArt(context, songCursor.getLong(albumIdColumn)) : null;

                                // Verificar si el archivo coincide con la ruta proporcionada
                                if (filePath.equals(path)) {
                                    song_info.setTitle(title);
                                    song_info.setArtist(artist);
                                    song_info.setUri(Uri.parse(filePath));
                                    song_info.setImage(albumArtUri != null ? Uri.parse(albumArtUri) : null);
                                    song_info.setDuration(duration);
                                    // The first matching row wins. break skips moveToNext, and the
                                    // cursor is still closed below.
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (songCursor.moveToNext());

                        songCursor.close();
                    } else if (songCursor != null) {
                        // An empty cursor is closed too.
                        songCursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return song_info;
    }
    
    
    public static void findSongAsync(
            final Context context,
            final String path,
            final SongCallback callback
    ) {
        // The one-element array lets the background lambda hand its result to the UI lambda. With
        // an Activity, ui is posted only after bg returns.
        final SoundItem[] tempSong = {null};
        // With a non-Activity context, the search and the callback both run on the caller's thread
        // before this method returns.
        AppUtils.runOnContext(context,
                () -> {
                    try {
                        // Tareas en segundo plano
                              tempSong[0] = findSongByPath(context, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                () -> {
                    try {
                        // Tareas en el hilo principal (UI)
                        callback.onSongFound(tempSong[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        );
    }

   


    /**
     * Devuelve el valor de un extra de la activity dada una clave.
     *
     * @param key - Clave del extra.
     *
     * @return El valor del extra o una cadena vacía si la activity no tiene Intent.
     */
    public static String getIntentExtra(final AppCompatActivity activity, String key) {
        try {
            Intent i = activity.getIntent();
            if (i == null) {
                return "";
            }
            // A missing extra returns null, not "". "" comes only from a null Intent or an
            // exception.
            return i.getStringExtra(key);
        } catch (Exception e) {
            logError(e, "appCodeMyC", "83");
        }
        return "";
    }


    /**
     * Registra un error.
     *
     * @param e   La excepción que se lanzó.
     * @param tag El tag que se usará para clasificar el error.
     * @param pos La posición en la que se lanzó el error.
     */
    public static void logError(Exception e, String tag, String pos) {
        try {
            // The message is appended after a space. For example, pos "83" with message "boom"
            // logs "83 boom", and a null message logs "83 null".
            pos += " " + e.getMessage();
            Log.e(tag, pos);
        } catch (Exception e3) {
            e3.printStackTrace();
            e.printStackTrace();
        }
    }


    /**
     * Abre el listado de la app en la tienda de aplicaciones.
     *
     * @param context Contexto de la aplicación.
     *
     * Si la tienda de aplicaciones no está disponible, se abre el listado en un navegador web.
     * Si tampoco se puede abrir, se muestra un mensaje de error.
     */
    public static void openStoreListing(final Context context) {
        try {
            // The market: scheme opens a store app. When no app handles it, startActivity throws
            // and the web URL is tried next.
            final Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(StoreLinks.getMarketUrl(context))); // Crea un Intent de tipo ACTION_VIEW con la URL del listado de la tienda de aplicaciones
            context.startActivity(storeIntent); // Inicia la actividad con el Intent
        } catch (Exception e) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(StoreLinks.getWebUrl(context))); // Crea un Intent de tipo ACTION_VIEW con la URL del listado de la tienda de aplicaciones en un navegador web
                context.startActivity(browserIntent); // Inicia la actividad con el Intent
            } catch (Exception e1) {
                try {
                    final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context); // Crea un AlertDialog.Builder para mostrar un mensaje de error
                    // Reached only when neither the store nor a browser could open. The user is
                    // shown the rateFail text.
                    dlgAlert.setMessage(
                                    context.getString(R.string.rateFail) + " ;(") // Establece el mensaje del AlertDialog
                            .setPositiveButton(R.string.ok, 
                                    (dialog, i) -> {
                                    }) // Establece el botón "OK" en el AlertDialog
                    ;
                    dlgAlert.create(); // Crea el AlertDialog
                    dlgAlert.show(); // Muestra el AlertDialog
                } catch (Exception e4) {
                    Log.e("appCodeMyC", "MC35 " + e4.getMessage());
                }
            }
        }

    }

    /**
     * Envía un correo electrónico de contacto a los desarrolladores.
     *
     * @param context Contexto de la aplicación.
     */
    public static void sendFeedbackEmail(final Context context) {
        try {
            // Each part is URI-encoded, so an app name containing spaces, '&' or '?' cannot break
            // the query string.
            final String mailUri = "mailto:" +
                    Uri.encode("contact@developer.example") +
                    "?subject=" + Uri.encode(context.getString(R.string.app_name)) +
                    "&body=" + Uri.encode("...");
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
            final Intent sendIntent = new Intent(Intent.ACTION_SENDTO); // Utiliza Intent.ACTION_SENDTO
            sendIntent.setData(Uri.parse(mailUri)); // Establece la URI de datos
            context.startActivity(Intent.createChooser(sendIntent, String.format("%s...", context.getString(R.string.send_email))));
        } catch (Exception e) {
            Log.e("appCodeMyC", "MC84 " + e.getMessage());
        }
    }


    /**
     * Envía un correo electrónico con los textos de la app para traducirlos a otro idioma.
     *
     * @param context Contexto de la aplicación.
     */
    public static void sendTranslationEmail(final Context context) {
        try {
            // The order of this array is the order of lines in the email body. A string added to
            // the app must also be listed here to be sent.
            final int[] textIds = new int[]{
                    R.string.app_name, R.string.action_settings, R.string.ok, R.string.rateTitle,
                    R.string.rateMessage, R.string.rateOk, R.string.rateLater, R.string.rateFail, R.string.nointernet,
                    R.string.new_moon, R.string.waxing_crescent, R.string.first_quarter, R.string.waxing_gibbous,
                    R.string.full_moon, R.string.waning_gibbous, R.string.last_quarter, R.string.waning_crescent,
                    R.string.age, R.string.days, R.string.next_full_moon, R.string.next_new_moon,
                    R.string.distance, R.string.altitude, R.string.azimuth, R.string.meridian_passing,
                    R.string.illumination, R.string.time, R.string.next_phases_of_the_moon, R.string.day_length,
                    R.string.dawn, R.string.location, R.string.rate, R.string.apps,
                    R.string.web, R.string.contact_us, R.string.absence, R.string.civil,
                    R.string.nautical, R.string.twilight, R.string.astronomical, R.string.night_length,
                    R.string.noon, R.string.golden_hour, R.string.photography, R.string.blue_hour,
                    R.string.send_email, R.string.location_name, R.string.location_latitude, R.string.location_longitude,
                    R.string.connection_failed, R.string.do_you_want_to_save, R.string.yes, R.string.no,
                    R.string.bad_location, R.string.zodiac, R.string.aries, R.string.taurus,
                    R.string.gemini, R.string.cancer, R.string.leo, R.string.virgo,
                    R.string.libra, R.string.scorpio, R.string.sagittarius, R.string.capricorn,
                    R.string.aquarius, R.string.pisces, R.string.moon, R.string.sun,
                    R.string.configuration, R.string.show_moons_info, R.string.enabled, R.string.disabled,
                    R.string.new_moon_alert, R.string.first_moon_alert, R.string.full_moon_alert, R.string.last_moon_alert,
                    R.string.alert_before, R.string.h0, R.string.h1, R.string.h6,
                    R.string.h12, R.string.h24, R.string.h48, R.string.h72,
                    R.string.add_widget, R.string.show, R.string.phase_name, R.string.perigee,
                    R.string.apogee, R.string.cancel, R.string.ad_removal, R.string.ad_removal_for_24h_reward,
                    R.string.ad_removal_for_24h_reward2, R.string.watch_video_ad, R.string.ad_rewarded_not_available, R.string.ad_rewarded_wait_until,
                    R.string.km, R.string.mi, R.string.first_day, R.string.refresh_rate,
                    R.string.m1, R.string.m5, R.string.m15, R.string.m30,
                    R.string.marketFail, R.string.notification_style, R.string.dark, R.string.transparent_white,
                    R.string.transparent_dark, R.string.ad_title, R.string.ad_message, R.string.ad_title_translation,
                    R.string.ad_consent, R.string.change_date_time, R.string.change_date,
                    R.string.now, R.string.help, R.string.language, R.string.from, R.string.to,
                    R.string.typeface, // fuente
                    R.string.stars_typeface, // fuente
                    R.string.clear_typeface, // fuente
                    R.string.pocket_weather,
                    R.string.language_label, R.string.language_default, R.string.help_translate, R.string.rotate,
                    R.string.compass_precision, R.string.compass_title,
                    R.string.do_not_show,
                    R.string.share,
                    R.string.manual_location, R.string.set_location, R.string.location_off_message,
                    R.string.available_language_label, R.string.search,
                    R.string.ophiuchus, R.string.constellations, R.string.sidereal, R.string.tropical // zodiacs

            };
            final StringBuilder sb = new StringBuilder();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The header lists the current language and leaves an empty slot for the target
                // language.
                sb.append(String.format("\n%s [%s] → %s [  ]\n", context.getString(R.string.from), context.getString(R.string.language), context.getString(R.string.to)));
                sb.append("----------------------------------------------\n");
                for (int textId : textIds) {
                    // The strip runs after formatting, so it removes placeholders from the
                    // resource text, not this format's own %s. For example, "%1$s" loses only "%1"
                    // and leaves "$s", and "%d days" becomes " days".
                    sb.append(String.format("%s →\n", context.getString(textId))
                                    .replaceAll("%\\S", "")  // Eliminar cada '%' seguido de un carácter que no sea un espacio en blanco
                                    .replaceAll("&", "﹠")
                            //\S coincide con cualquier carácter que no sea un espacio en blanco
                            //Esto incluye letras, números, símbolos y caracteres especiales.
                    );
                }
                sb.append("\n");
                final String mailUri = "mailto:" +
                        Uri.encode("contact@developer.example") +
                        "?subject=" + Uri.encode(context.getString(R.string.app_name) + " - translation") +
                        "&body=" + Uri.encode(sb.toString());
                final Intent sendIntent = new Intent(Intent.ACTION_SENDTO); // Utiliza Intent.ACTION_SENDTO
                // setDataAndNormalize also lowercases the scheme. The body travels inside the URI
                // here, so its full length is encoded into it.
                sendIntent.setDataAndNormalize(Uri.parse(mailUri)); // Establece la URI de datos normalizada
                context.startActivity(Intent.createChooser(sendIntent, String.format("%s...", context.getString(R.string.send_email)))); // Inicia una nueva actividad para enviar el correo electrónico
            } else {
                // This branch has no leading newline and does not replace '&'. The text goes in
                // EXTRA_TEXT rather than in the URI.
                sb.append(String.format("%s [%s] → %s [  ]\n", context.getString(R.string.from), context.getString(R.string.language), context.getString(R.string.to)));
                sb.append("----------------------------------------------\n");
                for (int textId : textIds) {
                    sb.append(String.format("%s →\n", context.getString(textId))
                            .replaceAll("%\\S", "")  // Eliminar cada '%' seguido de un carácter que no sea un espacio en blanco
                    );
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("plain/text");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@developer.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - translation"); // subject of the email
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString()); // body of the content
                context.startActivity(Intent.createChooser(sendIntent,
                        String.format("%s...", context.getString(R.string.send_email))));
            }
        } catch (Exception e) {
            Log.e("appCodeMyC", "MC300" + e.getMessage());
        }
    }
    
    /**
     * Comparte un texto con los enlaces a las tiendas donde se puede descargar la app
     * (Google Play y App Store).
     *
     * @param context Contexto de la aplicación.
     */
    public static void shareApp(final Context context) {
        try {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            // The share text comes from StoreLinks and has a fixed store listing, not the running
            // package's.
            shareIntent.putExtra(Intent.EXTRA_TEXT, StoreLinks.getShareText(context));
            shareIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(shareIntent,
                    String.format("%s...", context.getString(R.string.share))));
        } catch (Exception e) {
            Log.e("appCodeMyC", "MC101 " + e.getMessage());
        }
    }

    /**
     * Abre la página del desarrollador en Google Play Store.
     * Si la Google Play Store no se puede abrir, se abrirá la página del desarrollador en un navegador web.
     * Si tampoco se puede abrir, se muestra un mensaje de error.
     */
    public static void openDeveloperPage(final Context context) {
        try {
            // Intenta abrir la aplicación de Google Play Store con la página del desarrollador
            final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StoreLinks.getDeveloperMarketUrl()));
            context.startActivity(storeIntent);
        } catch (Exception e) {
            try {
                // Intenta abrir la página del desarrollador en un navegador web
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StoreLinks.getDeveloperWebUrl()));
                context.startActivity(browserIntent);
            } catch (Exception e1) {
                try {
                    // Muestra un mensaje de error
                    final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                    dlgAlert.setMessage(context.getString(R.string.rateFail) + " :(")
                            .setPositiveButton(R.string.ok, 
                                    (dialog, i) -> {
                                    });
                    dlgAlert.create();
                    dlgAlert.show();
                } catch (Exception e4) {
                    Log.e("appCodeMyC", "MC59" + e4.getMessage());
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public static void openWebsite(final Context context) {
        try {
            // A failure, such as having no browser, is only logged under "138".
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/android/moonphasecalendar/"));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            logError(e, "appCodeMyC", "138");
        }
    }

    public static void openUrl(final Context context, String url) {
        try {
            // Any failure, including no app able to open the URL, is only logged under "266".
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            logError(e, "appCodeMyC", "266");
        }
    }


}
