/*
 * Runs as a started service for each widget. onStart parses the widget id from the intent's type
 * and hands the intent and id to a new thread. That thread builds the time RemoteViews through
 * WidgetBuilder, adds the forecast when a source value is stored, pushes the views to
 * AppWidgetManager, and sets a one-shot alarm that restarts the service at the next minute
 * boundary. The static fields hold the latest intent, id and alarm objects across starts, and
 * delete rebuilds a matching intent to cancel one widget's alarm.
 */
package cloud.zalrefen.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Redraws one widget's clock and forecast, then schedules itself again for the next whole minute.
 * Each start's worker thread keeps that start's widget id and intent, so every widget is tracked.
 */
public class WeatherUpdateTimeService extends Service {

    /**
     * Reused on each pass to read the current second of the minute.
     */
    private static Time TIME_WIDGET = new Time();

    static PendingIntent mPendingIntent = null;

    static AlarmManager mAlarmManager = null;

    static int widgetId = 0;

    public static Intent intent = null;

    private RemoteViews remoteviewsTime = null;

    private AppWidgetManager manager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try {
            if (intent != null) {
                WeatherUpdateTimeService.intent = intent;
                // parseInt throws on a missing or non-numeric type; the catch below prints it and
                // no thread starts.
                widgetId = Integer.parseInt(intent.getType());
                WorkerTimeThread workerTimeThread = new WorkerTimeThread(intent, widgetId);
                workerTimeThread.start();
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStart(intent, startId);
    }

    public void showTime(Intent intent, int widgetId) {
        Log.v("ForecastWidget", "intent------------>" + (intent == null));
        manager = AppWidgetManager.getInstance(this);
        Log.v("ForecastWidget", "showTime()---------->" + widgetId);
        // A null RemoteViews skips the redraw, but the next-minute alarm below is still set.
        remoteviewsTime = WidgetBuilder.updateTime(this, widgetId);
        if (remoteviewsTime != null) {
            WidgetBuilder.updateDisplayState(getApplicationContext(), remoteviewsTime, widgetId);
            String webString = Persistence.getInstance(this).getWeatherWebsiteValue(widgetId);
            if (webString != null) {
                WidgetBuilder.forecastFuture(this, remoteviewsTime, widgetId, webString);
            }
            manager.updateAppWidget(widgetId, remoteviewsTime);
        }
        long now = System.currentTimeMillis();
        TIME_WIDGET.setToNow();
        // The delay is aimed at the next whole minute, such as (60 - 45) * 1000 = 15000 ms at
        // second 45, and a full 60000 ms at second 0.
        int second = TIME_WIDGET.second;
        if (second == 0) {
            Log.v("ForecastWidget", "0-------------->");
            // The widget id is the request code; the intent's type holds it too.
            mPendingIntent = PendingIntent.getService(this, widgetId, intent, 0);
            mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device when due.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, now + 60 * 1000, mPendingIntent);
        } else {
            Log.v("ForecastWidget", "123456...------------->");
            mPendingIntent = PendingIntent.getService(this, widgetId, intent, 0);
            mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, now + (60 - second) * 1000, mPendingIntent);
        }
        // The service stops after each pass; the alarm starts it again with the same intent.
        stopSelf();
    }

    public static void delete(Context context, int appWidgetId) {

        Log.v("ForecastWidget", "appWidgetId----销毁------>" + appWidgetId);
        // The same intent that started this widget's service finds its alarm.
        Intent intent = new Intent(context, WeatherUpdateTimeService.class);
        // With the same request code and a matching intent (component and type), getService
        // returns the scheduled PendingIntent, so cancel removes that widget's alarm.
        intent.setType(String.valueOf(appWidgetId));
        mPendingIntent = PendingIntent.getService(context, appWidgetId, intent, 0);
        mAlarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        mAlarmManager.cancel(mPendingIntent);
    }

    class WorkerTimeThread extends Thread {

        private final Intent intent;

        private final int widgetId;

        public WorkerTimeThread(Intent intent, int widgetId) {
            this.intent = intent;
            this.widgetId = widgetId;
        }

        @Override
        public void run() {
            // showTime runs here, on a background thread rather than the service's main thread.
            showTime(intent, widgetId);
        }

    }
}
