package cloud.zalrefen.weather;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.RemoteViews;

import cloud.zalrefen.weather.util.ForcastUtil;

/**
 * Builds the widget's views: the clock, the stored weather and the two taps. Each widget's
 * PendingIntents carry its id as request code and as intent type, so they stay apart.
 */
public class WidgetBuilder {

    /**
     * Set once the widget's views have been built; ForecastWidget clears it when a widget is
     * removed.
     */
    public static boolean isExecute = false;

    /**
     * The widget layout with the current hour, minute, weekday, date and lunar date; a tap on the
     * clock opens the settings for this widget.
     */
    public static RemoteViews updateTime(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_weatherforcast_weather);
        Time time = new Time();
        time.setToNow();
        // Two digits, e.g. 7 shows as "07".
        views.setTextViewText(R.id.txtHour, String.format("%02d", time.hour));
        views.setTextViewText(R.id.txtMinute, String.format("%02d", time.minute));
        // Time.weekDay counts from 0 for Sunday.
        views.setTextViewText(R.id.widget_week, ForcastUtil.getDayofWeek(context, time.weekDay));
        views.setTextViewText(R.id.widget_solar_calendar, DateFormat.format(
                context.getString(R.string.widget_weatherforcast_dateFormat), time.toMillis(false)));
        views.setTextViewText(R.id.widget_lunar_calendar, ForcastUtil.getLunar());

        Intent intent = new Intent(context, SettingWeatherActivity.class);
        // The id as type makes each widget's intent distinct, so FLAG_UPDATE_CURRENT refreshes
        // only this widget's PendingIntent and never another's.
        intent.setType(String.valueOf(widgetId));
        PendingIntent settings = PendingIntent.getActivity(context, widgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_hour, settings);
        views.setOnClickPendingIntent(R.id.widget_minite, settings);
        isExecute = true;
        return views;
    }

    /**
     * Once weather is stored for the widget: its place, picture, condition and temperature.
     */
    public static void updateDisplayState(Context context, RemoteViews views, int widgetId) {
        Persistence persistence = Persistence.getInstance(context);
        String location = persistence.getWeatherCityNameValue(widgetId);
        // Null until ForcastService has stored weather once; until then the layout keeps its own
        // defaults.
        if (location != null) {
            views.setTextViewText(R.id.widget_location, location);
            views.setImageViewResource(R.id.weather_pic,
                    persistence.getCurrentWeatherPicValue(widgetId));
            views.setTextViewText(R.id.widget_weather, persistence.getWeatherCondition(widgetId));
            views.setTextViewText(R.id.widget_temperature,
                    persistence.getWeatherTempreture(widgetId));
        }
    }

    /**
     * A tap on the weather opens the forecast screen for this widget and its weather source.
     */
    public static void forecastFuture(Context context, RemoteViews views, int widgetId, String web) {
        Intent intent = new Intent(context, ForecastFuture.class);
        intent.setType(String.valueOf(widgetId));
        // The key holds the widget id, e.g. "web5" for widget 5.
        intent.putExtra("web" + widgetId, web);
        views.setOnClickPendingIntent(R.id.widget_detail, PendingIntent.getActivity(context,
                widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
