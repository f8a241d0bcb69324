/*
 * Checks that Weather_Wallpaper_Change and ChangeWallpaperService paint a weather drawable onto
 * the wallpaper, by probing pixel colours of the bitmap they set. A custom shadow of
 * WallpaperManager hands out a solid sky-coloured bitmap and records the bitmap that is set.
 * Native graphics mode gives real pixel data to read back.
 */
package cloud.zalrefen.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cloud.zalrefen.weather.util.Weather_Wallpaper_Change;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;

/** The weather wallpaper, and its fallback service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.Wallpaper.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /** The device's wallpaper: Robolectric's own shadow of it fails on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * current is what getDrawable wraps and returns; set is the last bitmap passed to
         * setBitmap, null until one is set. Both are static so the test can reach them, and setUp
         * resets them.
         */
        static Bitmap current;
        static Bitmap set;

        @Implementation
        protected Drawable getDrawable() {
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), current);
        }

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            set = bitmap;
        }
    }

    /**
     * SKY fills the starting wallpaper. RAIN is the colour expected at the probed points inside
     * the rain drawable.
     */
    private static final int SKY = Color.rgb(0x33, 0x66, 0x99);
    private static final int RAIN = Color.rgb(0x1E, 0x88, 0xE5);

    private Application app;
    private File saved;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Wallpaper.current = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Wallpaper.current.eraseColor(SKY);
        Wallpaper.set = null;
        // The saved-copy path under the app's data directory. mkdirs creates the directory, and
        // the delete makes each test start without a copy.
        saved = new File("/data/data/" + app.getPackageName() + "/source_Wallpaper.jpg");
        saved.getParentFile().mkdirs();
        saved.delete();
    }

    /** The colour at (x, y) of the wallpaper that was set, within the rounding of RGB_565. */
    private static void assertColor(int expected, int x, int y) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha. A channel
        // may differ by at most 12 before the assertion fails with the actual colour in hex.
        int actual = Wallpaper.set.getPixel(x, y);
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = ((expected >> shift) & 0xff) - ((actual >> shift) & 0xff);
            assertTrue(Integer.toHexString(actual), Math.abs(difference) <= 12);
        }
    }

    @Test
    public void weatherPictureIsDrawnOverTheCurrentWallpaper() {
        Weather_Wallpaper_Change change = new Weather_Wallpaper_Change(app);
        change.setWallPaper(R.drawable.widget_weatherforcast_rain);

        assertEquals(200, Wallpaper.set.getWidth());
        assertEquals(100, Wallpaper.set.getHeight());
        // (5, 5) lies outside the picture and keeps the sky colour.
        assertColor(SKY, 5, 5);
        // the picture, shrunk to 0.8, stands at 15% of the width and 20% of the height
        assertColor(RAIN, 30 + 25, 20 + 25);
        // Setting the wallpaper is also expected to write a non-empty saved copy.
        assertTrue(saved.length() > 0);

        // the next weather's picture is drawn at the same size
        change.setWallPaper(R.drawable.widget_weatherforcast_rain);
        // The picture's corner is at (30, 20), that is 15% of 200 and 20% of 100. A probe 47 px
        // into the picture must still land on rain.
        assertColor(RAIN, 30 + 47, 20 + 25);
    }

    @Test
    public void fallbackServiceComposesFromTheSavedCopyOnly() throws Exception {
        // The first start has no saved copy to read, so the service is expected to set nothing.
        Intent start = new Intent(app, ChangeWallpaperService.class);
        start.putExtra("drawableId", R.drawable.widget_weatherforcast_rain);
        Robolectric.buildService(ChangeWallpaperService.class, start).create().startCommand(0, 1);
        assertNull(Wallpaper.set);

        // Writes the current wallpaper as a JPEG to the saved path, which is what the service
        // composes from.
        try (FileOutputStream out = new FileOutputStream(saved)) {
            Wallpaper.current.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.buildService(ChangeWallpaperService.class, start).create().startCommand(0, 2);

        // The result is 100 by 50. The picture's corner sits at (15, 10), the same 15% and 20%
        // proportions of that size.
        assertEquals(100, Wallpaper.set.getWidth());
        assertEquals(50, Wallpaper.set.getHeight());
        assertColor(SKY, 2, 2);
        assertColor(RAIN, 15 + 25, 10 + 25);
    }
}
