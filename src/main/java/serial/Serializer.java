/*
 * Turns an Envelope into bytes: it builds one JSONObject holding a parts array and the body, then
 * encodes that object's string form.
 */
package serial;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import messaging.Envelope;
import messaging.Section;

/**
 * Writes an envelope as UTF-8 JSON: its sections, each a name with its items, and its body. The
 * header and settings carry nothing to write.
 */
public final class Serializer {
    private Serializer() {}

    public static byte[] serialize(Envelope envelope) {
        try {
            JSONArray parts = new JSONArray();
            for (Object part : envelope.getParts()) {
                // Every part is cast to Section, so a part of any other type throws
                // ClassCastException, which is not caught here.
                Section section = (Section) part;
                parts.put(new JSONObject().put("name", section.getName()).put("items", new JSONArray(section.getItems())));
            }
            return new JSONObject().put("parts", parts).put("body", envelope.getBody())
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // JSON failures come out as IllegalArgumentException, so callers get an unchecked
            // error rather than JSONException.
            throw new IllegalArgumentException(e);
        }
    }
}
