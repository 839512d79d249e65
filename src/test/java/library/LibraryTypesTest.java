/*
 * Exercises small library types under Robolectric, each test with its own objects. A lazy provider
 * asks its delegate once, and an envelope serializes to UTF-8 JSON. The themed check box sets or
 * clears its button tint on request. The weak map keeps insertion order, with iterators that
 * survive removals. Ripple colours double the alpha of their states.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.R.attr;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.widget.CompoundButtonCompat;

import com.quaveren.moonphasecalendar.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.theme.MaterialThemeCheckBox;
import inject.LazyScopedProvider;
import messaging.Envelope;
import messaging.Section;
import provider.Provider;
import ripple.RippleColors;
import util.collect.WeakIterableMap;

@RunWith(RobolectricTestRunner.class)
public class LibraryTypesTest {

    @Test
    public void lazyProviderAsksItsDelegateOnce() {
        AtomicInteger calls = new AtomicInteger();
        // The delegate answers "first" only on its first call, so a second "first" with one call
        // counted shows that the value was kept.
        Provider lazy = LazyScopedProvider.lazyOf(() -> calls.incrementAndGet() == 1 ? "first" : "again");
        assertEquals("first", lazy.get());
        assertEquals("first", lazy.get());
        assertEquals(1, calls.get());
        // Wrapping a provider that is already lazy returns that same object rather than a second
        // layer.
        assertSame(lazy, LazyScopedProvider.lazyOf(lazy));
    }

    @Test(expected = NullPointerException.class)
    public void lazyProviderRefusesNoDelegate() {
        // The null is refused when the provider is created, not on a later get.
        LazyScopedProvider.lazyOf(null);
    }

    @Test
    public void envelopeBytesHoldItsSectionsAndBody() throws Exception {
        Envelope envelope = Envelope.builder().setBody("hello")
                .addPart(Section.builder().setName("moons").setItems(Arrays.asList("new", "full")).build()).build();
        JSONObject json = new JSONObject(new String(envelope.toBytes(), StandardCharsets.UTF_8));
        assertEquals("hello", json.getString("body"));
        assertEquals("moons", json.getJSONArray("parts").getJSONObject(0).getString("name"));
        // Index 1 of items reading "full" shows that list order survives serialization.
        assertEquals("full", json.getJSONArray("parts").getJSONObject(0).getJSONArray("items").getString(1));
    }

    @Test
    public void checkBoxTakesTheThemeColoursWhenAsked() {
        MaterialThemeCheckBox box = new MaterialThemeCheckBox(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        // Until asked, the box carries no button tint of its own.
        assertNull(CompoundButtonCompat.getButtonTintList(box));
        box.setUseMaterialThemeColors(true);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int checked = tint.getColorForState(new int[]{attr.state_enabled, attr.state_checked}, 0);
        // A negative state attribute in a state spec means that state must be absent, so this asks
        // for the unchecked colour.
        int unchecked = tint.getColorForState(new int[]{attr.state_enabled, -attr.state_checked}, 0);
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorAccent), checked);
        assertTrue(checked != unchecked);
        box.setUseMaterialThemeColors(false);
        assertNull(CompoundButtonCompat.getButtonTintList(box));
    }

    @Test
    public void iteratorsSurviveRemovals() {
        WeakIterableMap<String, Integer> map = new WeakIterableMap<>();
        map.putIfAbsent("a", 1);
        map.putIfAbsent("b", 2);
        map.putIfAbsent("c", 3);
        // putIfAbsent on an existing key returns the held value, 1, and leaves it in place instead
        // of 9.
        assertEquals(Integer.valueOf(1), map.putIfAbsent("a", 9));
        Iterator<Map.Entry<String, Integer>> it = map.iterator();
        assertEquals("a", it.next().getKey());
        // Removing an entry in the middle of iteration must not break the iterator, which then
        // goes straight on to c.
        map.remove("b");
        assertEquals("c", it.next().getKey());
        assertFalse(it.hasNext());
        Iterator<Map.Entry<String, Integer>> back = map.descendingIterator();
        assertEquals("c", back.next().getKey());
        assertEquals("a", back.next().getKey());
        assertEquals(2, map.size());
        // Eldest and newest follow insertion order, a first and c last, after b's removal.
        assertEquals("a", map.eldest().getKey());
        assertEquals("c", map.newest().getKey());
    }

    @Test
    public void rippleColorsDoubleTheAlphaOfTheirStates() {
        ColorStateList normal = new ColorStateList(
                new int[][]{{attr.state_focused}, {attr.state_pressed}, {}},
                new int[]{Color.argb(40, 0, 0, 255), Color.argb(61, 255, 0, 0), Color.argb(200, 0, 255, 0)});
        ColorStateList ripple = RippleColors.withRippleColors(normal);
        // Focused alpha 40 becomes 80.
        assertEquals(Color.argb(80, 0, 0, 255), ripple.getColorForState(new int[]{attr.state_focused}, 0));
        // The default of the result is the pressed colour doubled, 61 to 122 in red, not the
        // catch-all green at 200.
        assertEquals(Color.argb(122, 255, 0, 0), ripple.getDefaultColor());
        // A null list still yields a list, with default colour 0.
        assertEquals(0, RippleColors.ensureDefaultColor(null).getDefaultColor());
        assertTrue(RippleColors.isActiveEnabledState(new int[]{attr.state_pressed, attr.state_enabled}));
        assertFalse(RippleColors.isActiveEnabledState(new int[]{attr.state_enabled}));
    }
}
