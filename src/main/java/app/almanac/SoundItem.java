/*
 * Holds one playable sound as title, artist, duration, sound URI and image URI, and converts it to
 * and from a JSON object with keys of those names. defaultSounds builds the built-in list from raw
 * resources. loadFromJson and saveToJson pass AppUtils.runOnContext a work step and a finishing
 * step, and the finishing step hands a success flag and the JSON text to a ResultCallback.
 */
package app.almanac;

import android.content.Context;
import android.net.Uri;

import com.quaveren.moonphasecalendar.R;

import ads.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SoundItem {

	private static final String TAG = "sampleAppCodeSM";

	private Uri uri;
	private String artist;
	private String duration;
	private String title;
	private Uri image;

	public interface ResultCallback {
        void onComplete(boolean result, String json);
    }

	/**
	 * The URI points at a raw resource of this app, built from the package name and resource id;
	 * duration and image stay null.
	 */
	private static SoundItem makeSound(Context context, String title, String artist, int resourceId) {

		SoundItem sound = new SoundItem();

		sound.setTitle(title);
		sound.setArtist(artist);
		sound.setUri(Uri.parse("android.resource://" +
				context.getPackageName() + "/" + resourceId));

		return sound;
	}

	/**
	 * Returns five sounds in a fixed order with silence first; all share one credits string of the
	 * app name and a second label.
	 */
	public static ArrayList<SoundItem> defaultSounds(Context context) {

		ArrayList<SoundItem> sounds = new ArrayList<>();

		String credits = String.format(Locale.getDefault(),
				"%s (%s)",
				context.getString(R.string.app_name),
				context.getString(R.string.probado_soft));

		sounds.add(makeSound(context, context.getString(R.string.silence), credits, R.raw.silence));

		sounds.add(makeSound(context, "Alarm 1",credits, R.raw.alarm01));

		sounds.add(makeSound(context, "Birds", credits, R.raw.birds));
		sounds.add(makeSound(context, "Frogs", credits, R.raw.frogs));
		sounds.add(makeSound(context, "Grasshopper", credits, R.raw.grasshopper));

		return sounds;
	}

	/**
	 * Null or empty text counts as success and leaves every field as it was. Each key is read in
	 * its own try, so a missing or wrongly typed key skips only that field; only text that is not
	 * a JSON object makes the outer catch set ok[0] to false.
	 */
	private void fromJson(String json, boolean[] ok) {

		try {
			if (json == null || json.isEmpty()) {
				ok[0] = true;
				return;
			}

			JSONObject jsonObject = new JSONObject(json);
			try { setTitle(jsonObject.getString("title")); } catch (Exception e) { e.printStackTrace(); }
			try { setDuration(jsonObject.getString("duration")); } catch (Exception e) { e.printStackTrace(); }
			try { setArtist(jsonObject.getString("artist")); } catch (Exception e) { e.printStackTrace(); }
			try { setUri(Uri.parse(jsonObject.getString("uri"))); } catch (Exception e) { e.printStackTrace(); }
			try { setImage(Uri.parse(jsonObject.getString("image"))); } catch (Exception e) { e.printStackTrace(); }


		} catch (Exception e) {
			AppUtils.logError(e, TAG, "127");
			ok[0] = false;
		}
	}

	/**
	 * The one-element array lets the work lambda report to the finishing lambda, since lambdas can
	 * only capture effectively final locals; the callback gets the input text back, not a
	 * re-encoded one.
	 */
	public void loadFromJson(Context context, String json, ResultCallback callback) {

		boolean[] ok = {true};

		AppUtils.runOnContext(context,
			() -> fromJson(json, ok),
				() -> callback.onComplete(ok[0], json)
		);
	}

	private void toJson(String[] result, boolean[] ok) {

		try {
			JSONObject json = new JSONObject();
			try { json.put("title", getTitle()); } catch (Exception e) { e.printStackTrace(); }
			try { json.put("duration", getDuration()); } catch (Exception e) { e.printStackTrace(); }
			try { json.put("artist", getArtist()); } catch (Exception e) { e.printStackTrace(); }
			try { json.put("uri", uri == null ? Uri.parse("") : getUri().toString()); } catch (Exception e) { e.printStackTrace(); }
			// A null image throws inside its own try, so the image key is left out while the other
			// keys are still written.
			try { json.put("image", getImage().toString()); } catch (Exception e) { e.printStackTrace(); }

			result[0] = json.toString();

		} catch (Exception e) {
			ok[0] = false;
			AppUtils.logError(e, TAG, "162");
		}
	}

	public void saveToJson(Context context, ResultCallback callback) {

		boolean[] ok = {true};
		final String[] result = new String[1];

		AppUtils.runOnContext(context,
				() -> toJson(result, ok),
				() -> {
					try {
						// result[0] stays null when toJson failed before building the string; an
						// exception from the callback is logged instead of escaping.
						callback.onComplete(ok[0], result[0]);
					} catch (Exception e) {
						AppUtils.logError(e, TAG, "169");
					}
				}
		);
	}

	public String getArtist() {
		return artist;
	}

	public String getDuration() {
		return duration;
	}

	public Uri getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public Uri getUri() {
		return uri;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setImage(Uri image) {
		this.image = image;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
