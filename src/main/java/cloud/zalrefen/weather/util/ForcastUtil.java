/*
 * Turns weather condition text into drawable and string resource ids for a forecast widget, and
 * supplies weekday and lunar-date text. getForecastImage, getCurrentForecastIcon and
 * getDetailForecastIcon test the shared case-insensitive patterns as substrings, each in its own
 * order with the first hit winning, while getYahoForecastImage and weather compare the whole text
 * with exact English phrases. Where day and night drawables exist, the caller's flag picks one,
 * and isDaytime() can supply that flag from the device clock. State is static: the compiled
 * patterns and a formatter used by getLunar; no call order is required.
 */
package cloud.zalrefen.weather.util;

import android.content.Context;
import android.text.format.Time;

import cloud.zalrefen.weather.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class ForcastUtil {

    /**
     * Year, month and day separated by Chinese characters with no time fields, so a date formatted
     * with it and parsed back comes out as midnight of that day; getLunar relies on this.
     */
    public final static String DATE_PATTERN = "yyyy年MM月dd日";
    /**
     * Inclusive bounds checked against the hour field only: isDaytime treats 8:00 through 20:59 as
     * day, so 20:45 (hour 20) is day while 21:00 and 7:59 are night.
     */
    private static final int DAYTIME_BEGIN_HOUR = 8;
    private static final int DAYTIME_END_HOUR = 20;

    /**
     * Shared static formatter used only by getLunar, and only for parsing; getLunar builds its own
     * local instance for formatting.
     */
    private static SimpleDateFormat chineseDateFormat = new SimpleDateFormat(DATE_PATTERN);

    /**
     * Every pattern is case-insensitive and is used with find(), so it matches anywhere inside the
     * text, not the whole text. Several overlap, for example 'Scattered Thunderstorms' hits both
     * sIconStorm and the 'storm' alternative of sIconRain, so each method's testing order decides
     * the result.
     */
    public final static Pattern sIconStorm = Pattern.compile("(thunder|tstms)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconSnow = Pattern.compile("(snow|ice|frost|flurries)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconShower = Pattern.compile("(showers)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconSun = Pattern.compile("(sunny|breezy|clear)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconClouds = Pattern.compile("(cloud|overcast)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconPartlyCloudy = Pattern.compile("(partly_cloudy|mostly_sunny)",
            Pattern.CASE_INSENSITIVE);
    /**
     * 'most_cloudy' contains 'cloud', so getForecastImage tests this before sIconClouds;
     * 'mostly_cloudy' does not match it, because the underscore must directly follow 'most'.
     */
    public final static Pattern sIconMostCloudy = Pattern.compile("(most_cloudy)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconLightrain = Pattern.compile("(lightrain)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconChanceOfRain = Pattern.compile("(chance_of_rain)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconHeavyrain = Pattern.compile("(heavyrain)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The 'storm' alternative also matches 'thunderstorm' and 'tropical storm'; in
     * getCurrentForecastIcon, which never tests sIconStorm, 'thunderstorm' therefore gets the rain
     * icon.
     */
    public final static Pattern sIconRain = Pattern.compile("(rain|storm)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconHaze = Pattern.compile("(haze)",
            Pattern.CASE_INSENSITIVE);
    public final static Pattern sIconFog = Pattern.compile("(fog|smoke)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Picks an icon by testing the patterns in a fixed order and taking the first hit. Order
     * matters because the patterns overlap: thunder is tested before rain, lightrain, showers and
     * chance_of_rain before rain, and partly_cloudy/mostly_sunny before sunny and cloud. Null gives
     * the no-picture icon and unmatched text gives sunny.
     */
    public static int getForecastImage(String conditions, boolean isDaytime) {
        int icon;
        if (conditions == null) {
            icon = R.drawable.widget_weatherforcast_nopic;
        } else if (sIconStorm.matcher(conditions).find()) {
            // Only some conditions have night variants; branches without one, such as cloudy or
            // rain, return the same drawable for either value of isDaytime.
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_chancestorm;
            } else {
                icon = R.drawable.widget_weatherforcast_chancestorm_n;
            }
        } else if (sIconSnow.matcher(conditions).find()) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_snow;
            } else {
                icon = R.drawable.widget_weatherforcast_snow;
            }
        } else if (sIconLightrain.matcher(conditions).find()) {
            icon = R.drawable.widget_weatherforcast_lightrain;
        } else if (sIconShower.matcher(conditions).find()) {
            icon = R.drawable.widget_weatherforcast_rain;
        } else if (sIconPartlyCloudy.matcher(conditions).find()) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_mostsunny;
            } else {
                icon = R.drawable.widget_weatherforcast_mostsunny_n;
            }
        } else if (sIconMostCloudy.matcher(conditions).find()) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_mostcloudy;
            } else {
                icon = R.drawable.widget_weatherforcast_mostcloudy_n;
            }
        } else if (sIconSun.matcher(conditions).find()) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_sunny;
            } else {
                icon = R.drawable.widget_weatherforcast_sunny_n;
            }
        } else if (sIconClouds.matcher(conditions).find()) {
            icon = R.drawable.widget_weatherforcast_cloudy;
        } else if (sIconChanceOfRain.matcher(conditions).find()) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_cloudyrain;
            } else {
                icon = R.drawable.widget_weatherforcast_cloudyrain_n;
            }
        } else if (sIconHeavyrain.matcher(conditions).find()) {
            icon = R.drawable.widget_weatherforcast_rain;
        } else if (sIconRain.matcher(conditions).find()) {
            icon = R.drawable.widget_weatherforcast_rain;
        } else if (sIconHaze.matcher(conditions).find()) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_haze;
            } else {
                icon = R.drawable.widget_weatherforcast_haze_n;
            }
        } else if (sIconFog.matcher(conditions).find()) {
            icon = R.drawable.widget_weatherforcast_fog;
        } else {
            icon = R.drawable.widget_weatherforcast_sunny;
        }
        return icon;
    }

    /**
     * Compares the whole text exactly and case-sensitively against fixed phrase lists, and the
     * first list that holds it wins; a phrase in no list, including one differing only in case
     * such as 'sunny', gets the day sunny icon, and null gets the no-picture icon. Unlike
     * getForecastImage, plain 'Showers' maps to the cloudy-rain pair here, and 'Partly Sunny' to
     * the single cloudy icon.
     */
    public static int getYahoForecastImage(String conditions, boolean isDaytime) {
        int icon;
        if (conditions == null) {
            icon = R.drawable.widget_weatherforcast_nopic;
        } else if (conditions.equals("Partly Cloudy") || conditions.equals("Mostly Sunny")
                || conditions.equals("Mostly Sunny/Windy")) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_mostsunny;
            } else {
                icon = R.drawable.widget_weatherforcast_mostsunny_n;
            }
        } else if (conditions.equals("Thunder") ||
                conditions.equals("Tstms") ||
                conditions.equals("Severe Thunderstorms") ||
                conditions.equals("Thunderstorms") ||
                conditions.equals("Tornado") ||
                conditions.equals("Tropical Storm") ||
                conditions.equals("Hurricane") ||
                conditions.equals("Isolated Thunderstorms") ||
                conditions.equals("Scattered Thunderstorms") ||
                conditions.equals("Scattered Thunderstorms/Wind") ||
                conditions.equals("Thundershower") ||
                conditions.equals("PM Thunderstorms") ||
                conditions.equals("Isolated Thundershowers")) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_chancestorm;
            } else {
                icon = R.drawable.widget_weatherforcast_chancestorm_n;
            }
        } else if (conditions.equals("Snow") ||
                conditions.equals("Ice") ||
                conditions.equals("Frost") ||
                conditions.equals("Flurries") ||
                conditions.equals("Blowing Snow") ||
                conditions.equals("Snow Flurries") ||
                conditions.equals("Light Snow Showers") ||
                conditions.equals("Heavy Snow") ||
                conditions.equals("Snow Showers")) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_snow;
            } else {
                icon = R.drawable.widget_weatherforcast_snow;
            }
        } else if (conditions.equals("Sunny") ||
                conditions.equals("Breezy") ||
                conditions.equals("Hot") ||
                conditions.equals("Clear") ||
                conditions.equals("Mostly Clear") ||
                conditions.equals("Fair") ||
                conditions.equals("Cold")) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_sunny;
            } else {
                icon = R.drawable.widget_weatherforcast_sunny_n;
            }
        } else if (conditions.equals("Partly Sunny") ||
                conditions.equals("Cloudy") ||
                conditions.equals("Overcast") ||
                conditions.equals("Cloudy/Windy") ||
                conditions.equals("Mostly Cloudy/Windy") ||
                conditions.equals("Dust") ||
                conditions.equals("Smoky") ||
                conditions.equals("Clouds Early/Clearing Late")) {
            // One icon for day and night, and dust and smoke phrases share it with the cloud
            // phrases.
            icon = R.drawable.widget_weatherforcast_cloudy;
        } else if (conditions.equals("Mostly Cloudy") ||
                conditions.equals("Blustery") ||
                conditions.equals("Windy")) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_mostcloudy;
            } else {
                icon = R.drawable.widget_weatherforcast_mostcloudy_n;
            }
        } else if (conditions.equals("Light Rain") ||
                conditions.equals("Freezing Drizzle") ||
                conditions.equals("Dizzle")) {
            icon = R.drawable.widget_weatherforcast_lightrain;
        } else if (conditions.equals("Chance of Rain")) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_cloudyrain;
            } else {
                icon = R.drawable.widget_weatherforcast_cloudyrain_n;
            }
        } else if (conditions.equals("Heavy Rain")) {
            icon = R.drawable.widget_weatherforcast_rain;
        } else if (conditions.equals("Rain") ||
                conditions.equals("Storm")) {
            icon = R.drawable.widget_weatherforcast_rain;
        } else if (conditions.equals("Haze")) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_haze;
            } else {
                icon = R.drawable.widget_weatherforcast_haze_n;
            }
        } else if (conditions.equals("Fog") ||
                conditions.equals("Foggy")) {
            icon = R.drawable.widget_weatherforcast_fog;
        } else if (conditions.equals("Showers") ||
                conditions.equals("Few Showers") ||
                conditions.equals("Scattered Showers") ||
                conditions.equals("Showers Late") ||
                conditions.equals("PM Showers") ||
                conditions.equals("AM Showers")) {
            if (isDaytime) {
                icon = R.drawable.widget_weatherforcast_cloudyrain;
            } else {
                icon = R.drawable.widget_weatherforcast_cloudyrain_n;
            }
        } else if (conditions.equals("Mixed Rain And Snow") ||
                conditions.equals("Mixed Rain And Sleet") ||
                conditions.equals("Freezing Rain") ||
                conditions.equals("Sleet") ||
                conditions.equals("Mixed Snow And Sleet") ||
                conditions.equals("Hail") ||
                conditions.equals("Mixed Rain And Hail")) {
            // Mixed precipitation, sleet and hail share one icon with no night variant.
            icon = R.drawable.widget_weatherforcast_rainmixedsnow;
        } else {
            // Unknown phrases and empty text land here and get the day sunny icon regardless of
            // isDaytime.
            icon = R.drawable.widget_weatherforcast_sunny;
        }
        return icon;

    }

    /**
     * Tests only cloud, then rain, with no day/night choice. Null gives sunny; text matching
     * neither, e.g. 'clear', returns 0, which is no drawable id, so callers have to check for 0.
     * Text holding both words, such as 'cloudy_rain', gives cloudy because clouds are tested
     * first.
     */
    public static int getCurrentForecastIcon(String url) {
        int icon = 0;

        if (url == null) {
            icon = R.drawable.widget_weatherforcast_sunny;
        } else if (sIconClouds.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_cloudy;
        } else if (sIconRain.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_rain;
        }
        return icon;
    }

    /**
     * Builds a Time in the default time zone and sets it to now, so the answer follows the
     * device's local clock rather than UTC.
     */
    public static boolean isDaytime() {
        Time time = new Time();
        time.setToNow();
        return !(time.hour < DAYTIME_BEGIN_HOUR || time.hour > DAYTIME_END_HOUR);
    }

    /**
     * Maps an exact, case-sensitive English phrase to a string resource id; null throws
     * NullPointerException from the first equals call, and any phrase not listed returns the sunny
     * text. The lists mostly mirror getYahoForecastImage but split finer: 'Tornado', 'Hurricane'
     * and 'Tropical Storm' each get their own string here while sharing one storm icon there.
     */
    public static int weather(String enWeather) {
        int i = R.string.widget_weatherforcast_scattered_thunderstorms;
        if (enWeather.equals("Clear") ||
                enWeather.equals("Mostly Clear") ||
                enWeather.equals("Sunny") ||
                enWeather.equals("Breezy") ||
                enWeather.equals("Fair")) {
            i = R.string.widget_weatherforcast_sunny;
        } else if (enWeather.equals("Partly Sunny") ||
                enWeather.equals("Cloudy") ||
                enWeather.equals("Cloudy/Windy") ||
                enWeather.equals("Overcast") ||
                enWeather.equals("Mostly Cloudy") ||
                enWeather.equals("Mostly Cloudy/Windy") ||
                enWeather.equals("Clouds Early/Clearing Late")) {
            i = R.string.widget_weatherforcast_cloudy;
        } else if (enWeather.equals("Chance of Rain")) {
            i = R.string.widget_weatherforcast_chance_of_rain;
        } else if (enWeather.equals("Storm")) {
            i = R.string.widget_weatherforcast_storm;
        } else if (enWeather.equals("Thunderstorms") ||
                enWeather.equals("Thunder") ||
                enWeather.equals("Severe Thunderstorms") ||
                enWeather.equals("PM Thunderstorms")) {
            i = R.string.widget_weatherforcast_thunderstorms;
        } else if (enWeather.equals("Fog") ||
                enWeather.equals("Foggy")) {
            i = R.string.widget_weatherforcast_fog;
        } else if (enWeather.equals("Haze")) {
            i = R.string.widget_weatherforcast_haze;
        } else if (enWeather.equals("Rain")) {
            i = R.string.widget_weatherforcast_rain;
        } else if (enWeather.equals("Light Rain")) {
            i = R.string.widget_weatherforcast_light_Rain;
        } else if (enWeather.equals("Heavy Rain")) {
            i = R.string.widget_weatherforcast_heavy_Rain;
        } else if (enWeather.equals("Snow") ||
                enWeather.equals("Ice") ||
                enWeather.equals("Frost") ||
                enWeather.equals("Flurries") ||
                enWeather.equals("Blowing Snow")) {
            i = R.string.widget_weatherforcast_snow;
        } else if (enWeather.equals("Showers") ||
                enWeather.equals("Few Showers") ||
                enWeather.equals("Showers Late") ||
                enWeather.equals("AM Showers") ||
                enWeather.equals("PM Showers")) {
            i = R.string.widget_weatherforcast_showers;
        } else if (enWeather.equals("Mostly Sunny") ||
                enWeather.equals("Partly Cloudy") ||
                enWeather.equals("Mostly Sunny/Windy")) {
            i = R.string.widget_weatherforcast_mostly_sunny;
        } else if (enWeather.equals("Tornado")) {
            i = R.string.widget_weatherforcast_tornado;
        } else if (enWeather.equals("Tropical Storm")) {
            i = R.string.widget_weatherforcast_tropical_storm;
        } else if (enWeather.equals("Hurricane")) {
            i = R.string.widget_weatherforcast_hurricane;
        } else if (enWeather.equals("Mixed Rain And Snow")) {
            i = R.string.widget_weatherforcast_mixed_rain_and_snow;
        } else if (enWeather.equals("Mixed Rain And Sleet") ||
                enWeather.equals("Freezing Rain") ||
                enWeather.equals("Sleet")) {
            i = R.string.widget_weatherforcast_sleet;
        } else if (enWeather.equals("Mixed Snow And Sleet") ||
                enWeather.equals("Hail")) {
            i = R.string.widget_weatherforcast_hail;
        } else if (enWeather.equals("Freezing Drizzle")) {
            i = R.string.widget_weatherforcast_freezing_drizzle;
        } else if (enWeather.equals("Dizzle")) {
            i = R.string.widget_weatherforcast_dizzle;
        } else if (enWeather.equals("Snow Flurries") ||
                enWeather.equals("Light Snow Showers")) {
            i = R.string.widget_weatherforcast_snow_flurries;
        } else if (enWeather.equals("Dust")) {
            i = R.string.widget_weatherforcast_dust;
        } else if (enWeather.equals("Smoky")) {
            i = R.string.widget_weatherforcast_smoky;
        } else if (enWeather.equals("Blustery")) {
            i = R.string.widget_weatherforcast_blustery;
        } else if (enWeather.equals("Windy")) {
            i = R.string.widget_weatherforcast_windy;
        } else if (enWeather.equals("Cold")) {
            i = R.string.widget_weatherforcast_cold;
        } else if (enWeather.equals("Mixed Rain And Hail")) {
            i = R.string.widget_weatherforcast_mixed_rain_and_hail;
        } else if (enWeather.equals("Hot")) {
            i = R.string.widget_weatherforcast_hot;
        } else if (enWeather.equals("Isolated Thunderstorms")) {
            i = R.string.widget_weatherforcast_isolated_thunderstorms;
        } else if (enWeather.equals("Scattered Thunderstorms") ||
                enWeather.equals("Scattered Thunderstorms/Wind")) {
            i = R.string.widget_weatherforcast_scattered_thunderstorms;
        } else if (enWeather.equals("Scattered Showers")) {
            i = R.string.widget_weatherforcast_scattered_showers;
        } else if (enWeather.equals("Heavy Snow")) {
            i = R.string.widget_weatherforcast_heavy_snow;
        } else if (enWeather.equals("Thundershower")) {
            i = R.string.widget_weatherforcast_thundershower;
        } else if (enWeather.equals("Snow Showers")) {
            i = R.string.widget_weatherforcast_snow_showers;
        } else if (enWeather.equals("Isolated Thundershowers")) {
            i = R.string.widget_weatherforcast_isolated_thundershowers;
        } else {
            i = R.string.widget_weatherforcast_sunny;
        }
        return i;
    }


    // day is zero-based, starting with Sunday
    public static String getDayofWeek(Context c, int day) {
        String week = null;
        // Any value outside 0 to 6, such as 7 or -1, hits the default and returns null. A
        // Calendar.DAY_OF_WEEK value runs from 1 (Sunday) to 7, so it needs 1 subtracted before
        // being passed here.
        switch (day) {
            case 0:
                week = c.getString(R.string.widget_weatherforcast_sunday);
                break;
            case 1:
                week = c.getString(R.string.widget_weatherforcast_monday);
                break;
            case 2:
                week = c.getString(R.string.widget_weatherforcast_tuesday);
                break;
            case 3:
                week = c.getString(R.string.widget_weatherforcast_wednesday);
                break;
            case 4:
                week = c.getString(R.string.widget_weatherforcast_thursday);
                break;
            case 5:
                week = c.getString(R.string.widget_weatherforcast_friday);
                break;
            case 6:
                week = c.getString(R.string.widget_weatherforcast_saturday);
                break;
            default:
                break;
        }
        return week;
    }

    /**
     * Accepts only the exact three-letter English abbreviations with a capital first letter;
     * 'mon', 'Monday' or empty text return null, and a null day throws NullPointerException.
     */
    public static String getDayofWeek(Context c, String day) {
        String week = null;
        if (day.equals("Mon")) {
            week = c.getString(R.string.widget_weatherforcast_monday);
        } else if (day.equals("Tue")) {
            week = c.getString(R.string.widget_weatherforcast_tuesday);
        } else if (day.equals("Wed")) {
            week = c.getString(R.string.widget_weatherforcast_wednesday);
        } else if (day.equals("Thu")) {
            week = c.getString(R.string.widget_weatherforcast_thursday);
        } else if (day.equals("Fri")) {
            week = c.getString(R.string.widget_weatherforcast_friday);
        } else if (day.equals("Sat")) {
            week = c.getString(R.string.widget_weatherforcast_saturday);
        } else if (day.equals("Sun")) {
            week = c.getString(R.string.widget_weatherforcast_sunday);
        }
        return week;
    }

    /**
     * Like getForecastImage but with a different order and no night icons: sun and cloud words are
     * tested before storm and rain, so text containing both 'cloud' and 'thunder' gets the cloudy
     * icon here but the storm icon there. Haze is not tested. Null gives sunny; text matching no
     * pattern returns 0.
     */
    public static int getDetailForecastIcon(String url) {
        int icon = 0;
        if (url == null) {
            icon = R.drawable.widget_weatherforcast_sunny;
        } else if (sIconPartlyCloudy.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_mostsunny;
        } else if (sIconSun.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_sunny;
        } else if (sIconClouds.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_cloudy;
        } else if (sIconLightrain.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_lightrain;
        } else if (sIconStorm.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_chancestorm;
        } else if (sIconChanceOfRain.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_cloudyrain;
        } else if (sIconRain.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_rain;
        } else if (sIconFog.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_fog;
        } else if (sIconSnow.matcher(url).find()) {
            icon = R.drawable.widget_weatherforcast_rain;
        }
        return icon;
    }


    /**
     * Gets today's date with the time of day cut off by formatting now with DATE_PATTERN and
     * parsing the text back, so the Calendar holds midnight. If parsing fails, the stack trace is
     * printed and the Calendar keeps the current instant. The Lunar text from index 5 on is
     * returned; Lunar text shorter than five characters would make substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String getLunar() {
        Calendar today = Calendar.getInstance();
        try {
            SimpleDateFormat dateformat = new SimpleDateFormat(DATE_PATTERN);
            String newTime = dateformat.format(new Date());
            today.setTime(chineseDateFormat.parse(newTime));
        } catch (ParseException e) {
            e.printStackTrace();

        }
        Lunar lunar = new Lunar(today);
        String lunartrans = lunar.toString();
        return lunartrans.substring(5);
    }
}
