package cloud.zalrefen.weather;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;

import cloud.zalrefen.weather.util.Weather_Wallpaper_Change;

/**
 * Weather_Wallpaper_Change's fallback when it can't allocate a copy of the wallpaper: decodes the
 * copy it saved earlier at half its width and height, and draws the weather picture given by the
 * int extra "drawableId" over it. With no saved copy nothing changes.
 */
public class ChangeWallpaperService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A quarter of the pixels of a full decode, since this service runs only when a
            // full-size copy could not be allocated.
            options.inSampleSize = 2;
            Bitmap source = BitmapFactory.decodeFile("/data/data/" + getPackageName()
                    + "/source_Wallpaper.jpg", options);
            if (source != null) {
                BitmapDrawable weather = (BitmapDrawable) getResources().getDrawable(
                        intent.getIntExtra("drawableId", R.drawable.widget_weatherforcast_nopic));
                new Weather_Wallpaper_Change(this).createWallBitmapTwo(source, weather.getBitmap());
            }
        }
        // Stops in every case, including a null intent or no saved copy, so the service never
        // stays running.
        stopSelf();
    }
}
