/*
 * Keeps each home-screen widget's settings and its last stored weather in key-value preferences,
 * one key per widget and field. Each key comes from a template with a %d slot, filled with the
 * widget id through String.format. Getters and setters pair up on the same template and go through
 * PreferenceAdapter, returning a fixed default when nothing is stored. A shared instance comes
 * from getInstance. removeWidgetConfig deletes one widget's keys from the default shared
 * preferences in a single batch.
 */
package cloud.zalrefen.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cloud.zalrefen.weather.util.PreferenceAdapter;

public class Persistence {

    /**
     * Templates with a %d slot for the widget id; for example, id 7 turns this one into
     * "weatherforecasCityName-7", and the template below into "weatherforecasCityName-7_two", so
     * the two keys never collide.
     */
    public static final String PREFS_CITYNAME = "weatherforecasCityName-%d";
    public static final String PREFS_CITYNAME_TWO = "weatherforecasCityName-%d_two";
    public static final String PREFS_UPDATE_WEATHER_TIME = "weatherforecasUpdateWeatherTime-%d";
    public static final String PREFS_UPDATE_CLOCK_TIME = "weatherforecasUpdateClockTime-%d";
    public static final String PREFS_CURRENT_WEATHERPIC = "weatherforecasCurrentWeatherPic-%d";
    public static final String PREFS_CURRENT_HOUR = "weatherforecastcurrenthours-%d";
    private static final String PREFS_CURRENT_TEMP = "weatherforecasCurrentTemp-%d";
    public static final String PREFS_IS_AUTO_WEBSITE = "weatherforecasIsAutoWebsite-%d";
    public static final String PREFS_IS_AUTO_WEBSITE_TWO = "weatherforecasIsAutoWebsite-%d_two";
    private static final String PREFS_CURRENT_TIME_HOURPIC = "weatherforecasClockHourPic-%d";
    private static final String PREFS_CURRENT_TIME_MINUTEPIC = "weatherforecasClockMinute-%d";
    private static final String PREFS_CURRENT_WEATHER_CONDITION = "weatherforecasCurrentCondition-%d";
    private static final String PREFS_CURRENT_INT = "weatherforecasCurrentInt-%d";
    private static final String PREFS_CURRENT_ISEXECUTE = "isExecute-%d";
    public static final String IS_CONFIGURED_KEY = "weatherforecastIsConfigured-%d";
    public static final String PREFS_IS_UPDATE_WALLPAPER = "weatherforecasIsUpdateWallpaper-%d";
    public static final String PREFS_WIDGETID = "weatherforecastwidgetid-%d";
    /**
     * The context that every PreferenceAdapter call and removeWidgetConfig receive, so all reads
     * and writes go through the context given at construction.
     */
    private Context mContext;

    /**
     * Public and writable, so code outside this class can read or replace the shared instance
     * directly.
     */
    public static Persistence INSTANCE;

    public Persistence(Context context) {
        mContext = context;
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards; the context
     * passed on later calls is ignored.
     */
    public static Persistence getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Persistence(context);
        }
        return INSTANCE;
    }

    /**
     * Stored per widget under the "isExecute-%d" key; reads give false until a widget's flag is
     * first set.
     */
    public void setIsExecute(boolean value, int appWidgetId) {
        PreferenceAdapter.putBoolean(mContext,
                String.format(PREFS_CURRENT_ISEXECUTE, appWidgetId), value);
    }

    public boolean getIsExecute(int appWidgetId) {
        return PreferenceAdapter.getBoolean(mContext,
                String.format(PREFS_CURRENT_ISEXECUTE, appWidgetId), false);
    }

    /**
     * Reads the same key that setIsUpdateAutoWebsiteValue writes, falling back to "guge" when it
     * is absent.
     */
    public String IsUpdateAutoWebsiteValue(int appWidgetId) {
        return PreferenceAdapter.getString(mContext,
                String.format(PREFS_IS_AUTO_WEBSITE, appWidgetId), "guge");
    }

    public void setIsUpdateAutoWebsiteValue(String value, int appWidgetId) {
        PreferenceAdapter.putString(mContext,
                String.format(PREFS_IS_AUTO_WEBSITE, appWidgetId), value);
    }

    /**
     * The source of the weather last stored for this widget; "guge" until one is stored.
     */
    public String getWeatherWebsiteValue(int appWidgetId) {
        return PreferenceAdapter.getString(mContext,
                String.format(PREFS_IS_AUTO_WEBSITE_TWO, appWidgetId), "guge");
    }

    /**
     * Writes the "_two" key that getWeatherWebsiteValue reads, which is separate from the key
     * behind IsUpdateAutoWebsiteValue.
     */
    public void setWeatherWebsiteValue(String value, int appWidgetId) {
        PreferenceAdapter.putString(mContext,
                String.format(PREFS_IS_AUTO_WEBSITE_TWO, appWidgetId), value);
    }

    public boolean IsUpdateWallpaperValue(int appWidgetId) {
        return PreferenceAdapter.getBoolean(mContext,
                String.format(PREFS_IS_UPDATE_WALLPAPER, appWidgetId), false);
    }

    public void setIsUpdateWallpaperValue(boolean value, int appWidgetId) {
        PreferenceAdapter.putBoolean(mContext,
                String.format(PREFS_IS_UPDATE_WALLPAPER, appWidgetId), value);
    }

    /**
     * Returns -1 for a widget that has no clock interval stored, so callers can tell the unset
     * case from stored values other than -1.
     */
    public int getIntervalClockValue(int appWidgetId) {
        return PreferenceAdapter.getInt(mContext,
                String.format(PREFS_UPDATE_CLOCK_TIME, appWidgetId), -1);
    }

    public void setIntervalClockValue(int value, int appWidgetId) {
        PreferenceAdapter.putInt(mContext,
                String.format(PREFS_UPDATE_CLOCK_TIME, appWidgetId), value);
    }

    /**
     * Like the interval getters, yields -1 until a picture value has been stored for the widget.
     */
    public int getCurrentWeatherPicValue(int appWidgetId) {
        return PreferenceAdapter.getInt(mContext,
                String.format(PREFS_CURRENT_WEATHERPIC, appWidgetId), -1);
    }

    public void setCurrentWeatherPicValue(int value, int appWidgetId) {
        PreferenceAdapter.putInt(mContext,
                String.format(PREFS_CURRENT_WEATHERPIC, appWidgetId), value);
    }

    public int getIntervalweatherValue(int appWidgetId) {
        return PreferenceAdapter.getInt(mContext,
                String.format(PREFS_UPDATE_WEATHER_TIME, appWidgetId), -1);
    }

    public void setIntervalweatherValue(int value, int appWidgetId) {
        PreferenceAdapter.putInt(mContext,
                String.format(PREFS_UPDATE_WEATHER_TIME, appWidgetId), value);
    }

    public void setCityNameValue(String cityName, int appWidgetId) {
        PreferenceAdapter.putString(mContext,
                String.format(PREFS_CITYNAME, appWidgetId), cityName);
    }

    /**
     * Returns null until setCityNameValue has run for this widget, so callers must handle a
     * missing city.
     */
    public String getCityNameValue(int appWidgetId) {
        return PreferenceAdapter.getString(mContext,
                String.format(PREFS_CITYNAME, appWidgetId), null);
    }

    /**
     * Writes the "_two" city key read by getWeatherCityNameValue; getCityNameValue reads a
     * different key and does not see this value.
     */
    public void setWeatherCityNameValue(String cityName, int appWidgetId) {
        PreferenceAdapter.putString(mContext,
                String.format(PREFS_CITYNAME_TWO, appWidgetId), cityName);
    }

    /**
     * The city of the weather last stored for this widget; null until one is stored.
     */
    public String getWeatherCityNameValue(int appWidgetId) {
        return PreferenceAdapter.getString(mContext,
                String.format(PREFS_CITYNAME_TWO, appWidgetId), null);
    }


    /**
     * False for any widget id whose flag was never set or was deleted by removeWidgetConfig.
     */
    public boolean isConfigured(int widgetId) {
        return PreferenceAdapter.getBoolean(mContext,
                String.format(IS_CONFIGURED_KEY, widgetId), false);
    }

    /**
     * Only sets the flag to true; the way to clear it here is removeWidgetConfig, which deletes
     * the key.
     */
    public void setConfigured(int widgetId) {
        PreferenceAdapter.putBoolean(mContext,
                String.format(IS_CONFIGURED_KEY, widgetId), true);
    }


    public void setWeatherCondition(String val, int appWidgetId) {
        PreferenceAdapter.putString(mContext,
                String.format(PREFS_CURRENT_WEATHER_CONDITION, appWidgetId), val);
    }

    /**
     * Returns null until setWeatherCondition has stored a value for the widget.
     */
    public String getWeatherCondition(int appWidgetId) {
        return PreferenceAdapter.getString(mContext,
                String.format(PREFS_CURRENT_WEATHER_CONDITION, appWidgetId), null);
    }


    public void setWeatherTempreture(String temp, int appWidgetId) {
        PreferenceAdapter.putString(mContext,
                String.format(PREFS_CURRENT_TEMP, appWidgetId), temp);
    }

    /**
     * The temperature is kept as text, and the getter returns null until a value is stored.
     */
    public String getWeatherTempreture(int appWidgetId) {
        return PreferenceAdapter.getString(mContext,
                String.format(PREFS_CURRENT_TEMP, appWidgetId), null);
    }


    /**
     * Deletes a widget's keys as one batch, so a widget id used later starts again from the
     * getters' defaults.
     */
    public void removeWidgetConfig(int widgetId) {
        // Retrieve SharePreference editor
        Log.v("ForecastWidget", "widgetId-------------->" + widgetId);
        // Goes straight to the default shared preferences instead of PreferenceAdapter, so the
        // keys are removed only from that store.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Clean up used key
        editor.remove(String.format(IS_CONFIGURED_KEY, widgetId));
        editor.remove(String.format(PREFS_UPDATE_CLOCK_TIME, widgetId));
        editor.remove(String.format(PREFS_CITYNAME, widgetId));
        editor.remove(String.format(PREFS_UPDATE_WEATHER_TIME, widgetId));
        editor.remove(String.format(PREFS_IS_AUTO_WEBSITE, widgetId));
        // Hour, minute-picture and hour-picture keys are removed here even though no method in
        // this class writes them.
        editor.remove(String.format(PREFS_CURRENT_HOUR, widgetId));
        editor.remove(String.format(PREFS_CURRENT_WEATHERPIC, widgetId));
        editor.remove(String.format(PREFS_CURRENT_TIME_MINUTEPIC, widgetId));
        editor.remove(String.format(PREFS_CURRENT_WEATHER_CONDITION, widgetId));
        editor.remove(String.format(PREFS_CURRENT_TEMP, widgetId));
        editor.remove(String.format(PREFS_CURRENT_TIME_HOURPIC, widgetId));
        editor.remove(String.format(PREFS_CURRENT_INT, widgetId));
        editor.remove(String.format(PREFS_CITYNAME_TWO, widgetId));
        editor.remove(String.format(PREFS_IS_UPDATE_WALLPAPER, widgetId));
        editor.remove(String.format(PREFS_IS_AUTO_WEBSITE_TWO, widgetId));
        editor.remove(String.format(PREFS_CURRENT_ISEXECUTE, widgetId));
        // commit writes the removals synchronously on the calling thread, and no key is deleted if
        // this line is never reached.
        editor.commit();
    }


    /**
     * Stored under the "weatherforecasCurrentInt-%d" key, which removeWidgetConfig also clears.
     */
    public void setWeatherUpdateTime(int i, int appWidgetId) {
        PreferenceAdapter.putInt(mContext,
                String.format(PREFS_CURRENT_INT, appWidgetId), i);
    }

    /**
     * Unlike the interval getters, the default is 0, so a widget with nothing stored reads 0 here,
     * not -1.
     */
    public int getWeatherUpdateTime(int appWidgetId) {
        return PreferenceAdapter.getInt(mContext,
                String.format(PREFS_CURRENT_INT, appWidgetId), 0);
    }

}
