/*
 * Checks three helpers on their own, without a session. Each new OverlayLayout replaces the
 * OverlayView that SessionTracker hands out. ImageLoader caches bitmaps and drawables by resource
 * id, scales by its density and recycles its cache on Clear. RemovableJSONArray returns a copy
 * without one index and leaves the source unchanged.
 */
package io.draveza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.melveria.library.R;
import com.melveria.objects.RemovableJSONArray;
import com.melveria.utils.ImageLoader;

import io.draveza.service.overlay.OverlayLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The overlay layout, the image loader and the removable JSON array. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void overlayLayoutRegistersItsOverlayViewWithTheTracker() {
        // Each OverlayLayout registers a ready OverlayView with SessionTracker, and the second
        // registration replaces the first.
        new OverlayLayout(RuntimeEnvironment.getApplication());
        OverlayView first = SessionTracker.getHabitView();
        assertTrue(first.isReady());
        new OverlayLayout(RuntimeEnvironment.getApplication());
        assertNotSame(first, SessionTracker.getHabitView());
    }

    @Test
    public void imageLoaderCachesResizesAndRecycles() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        ImageLoader loader = new ImageLoader(resources, 1.5f);
        Bitmap icon = loader.getBitmap(R.drawable.ic_launcher);
        // Asking again for the same resource id returns the cached bitmap object.
        assertSame(icon, loader.getBitmap(R.drawable.ic_launcher));
        assertEquals(48, icon.getWidth());

        Bitmap byDensity = loader.getResizedBitmap(R.drawable.ic_launcher);
        // Scaled by the loader's density: 48 × 1.5 = 72 on each side.
        assertEquals(72, byDensity.getWidth());
        assertEquals(72, byDensity.getHeight());
        // An explicit size overrides the density.
        assertEquals(24, loader.getResizedBitmap(R.drawable.ic_launcher, 24).getHeight());
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // The target width 100 is scaled by 1.5 to 150, and the height keeps the 2:1 ratio of 400
        // by 200, giving 75.
        Bitmap fitted = loader.getResizedBitmapWidely(wide, 100);
        assertEquals(150, fitted.getWidth());
        assertEquals(75, fitted.getHeight());
        assertSame(loader.getResizedDrawable(R.drawable.ic_launcher), loader.getResizedDrawable(R.drawable.ic_launcher));

        // Clear recycles the bitmaps it cached, including the one handed out earlier.
        loader.Clear();
        assertTrue(icon.isRecycled());
    }

    @Test
    public void removeJsonArrayCopiesAllButOneIndex() throws Exception {
        JSONArray letters = new JSONArray("[\"a\",\"b\",\"c\"]");
        assertEquals("[\"a\",\"c\"]", RemovableJSONArray.removeJsonArray(letters, 1).toString());
        // An index past the end gives back a copy with every element, and the source keeps its
        // three elements in both calls.
        assertEquals(letters.toString(), RemovableJSONArray.removeJsonArray(letters, 7).toString());
        assertEquals(3, letters.length());
    }
}
