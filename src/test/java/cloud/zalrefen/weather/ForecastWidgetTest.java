/*
 * Drives ForecastWidget through Robolectric's shadow app-widget and alarm managers. Each test
 * starts from SystemPart.freshApp with a stub WeatherServer serving stubs/updates, creates widgets
 * on the shadow launcher and runs the services they start. It then reads back what the app
 * produced: the drawn views, the scheduled alarms with their saved intents, activities started by
 * taps, stored preferences and database rows, and the activation lines the server recorded.
 * tearDown stops the server after every test.
 */
package cloud.zalrefen.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cloud.zalrefen.weather.util.Lunar;
import cloud.zalrefen.weather.util.WidgetEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.Calendar;
import java.util.TreeSet;

import stubs.WeatherServer;

/** Adding, redrawing and removing widgets. */
@RunWith(RobolectricTestRunner.class)
public class ForecastWidgetTest {

    private Application app;
    /**
     * Shadow of AppWidgetManager: it creates widgets, returns their rendered views and hands out
     * their providers.
     */
    private ShadowAppWidgetManager launcher;
    /**
     * Shadow of AlarmManager, read for the alarms the widgets schedule.
     */
    private ShadowAlarmManager alarms;
    /**
     * Records what the app sent to it; its activations list is checked in
     * firstWidgetReportsTheActivation.
     */
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        SystemPart.freshApp();
        server = SystemPart.startServer(new File("stubs/updates"));
        app = RuntimeEnvironment.getApplication();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds one widget, runs the services its creation started, and waits until the lunar date text
     * is non-empty, failing the test if it never is.
     */
    private int addWidget() throws Exception {
        int widgetId = launcher.createWidget(ForecastWidget.class,
                R.layout.widget_weatherforcast_weather);
        SystemPart.runStartedServices();
        View widget = launcher.getViewFor(widgetId);
        assertTrue(SystemPart.waitUntil(() -> text(widget, R.id.widget_lunar_calendar).length() > 0));
        return widgetId;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void addedWidgetShowsTheClockAndRearmsItsMinuteAlarm() throws Exception {
        // The expected clock is taken from this moment, before the widget draws its own.
        Calendar now = Calendar.getInstance();
        int widgetId = addWidget();

        View widget = launcher.getViewFor(widgetId);
        assertEquals(String.format("%02d", now.get(Calendar.HOUR_OF_DAY)), text(widget, R.id.txtHour));
        assertEquals(String.format("%02d", now.get(Calendar.MINUTE)), text(widget, R.id.txtMinute));
        // Indexed by DAY_OF_WEEK - 1, which is 0 for Sunday.
        String[] week = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        assertEquals(week[now.get(Calendar.DAY_OF_WEEK) - 1], text(widget, R.id.widget_week));
        // Month and day are unpadded, e.g. month index 0 and day 5 give 1月5日.
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月"
                + now.get(Calendar.DAY_OF_MONTH) + "日", text(widget, R.id.widget_solar_calendar));
        // Lunar years in range have four digits, so skipping five characters drops the year and 年,
        // leaving the month and day.
        assertEquals(new Lunar(Calendar.getInstance()).toString().substring(5),
                text(widget, R.id.widget_lunar_calendar));

        // The widget's minute alarm: its saved intent starts WeatherUpdateTimeService for this
        // widget, with no PendingIntent flags, and it is due within the next minute.
        ScheduledAlarm minute = alarms.getNextScheduledAlarm();
        Intent service = shadowOf(minute.operation).getSavedIntent();
        assertEquals(WeatherUpdateTimeService.class.getName(), service.getComponent().getClassName());
        assertEquals(String.valueOf(widgetId), service.getType());
        assertEquals(0, shadowOf(minute.operation).getFlags());
        long wait = minute.triggerAtTime - System.currentTimeMillis();
        assertTrue("next minute in " + wait, wait > 0 && wait <= 60 * 1000);
    }

    @Test
    public void widgetTapsOpenTheSettingsAndTheForecastOfThatWidget() throws Exception {
        int widgetId = addWidget();
        View widget = launcher.getViewFor(widgetId);

        // Tapping the hour opens SettingWeatherActivity with the widget id as type.
        widget.findViewById(R.id.widget_hour).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingWeatherActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(String.valueOf(widgetId), settings.getType());

        widget.findViewById(R.id.widget_detail).performClick();
        Intent forecast = shadowOf(app).getNextStartedActivity();
        assertEquals(ForecastFuture.class.getName(), forecast.getComponent().getClassName());
        assertEquals(String.valueOf(widgetId), forecast.getType());
        // A widget with no chosen source carries guge in its web extra, keyed by widget id.
        assertEquals("guge", forecast.getStringExtra("web" + widgetId));
    }

    @Test
    public void timeChangeRestartsTheClockOfEveryWidget() throws Exception {
        int[] widgetIds = launcher.createWidgets(ForecastWidget.class,
                R.layout.widget_weatherforcast_weather, 2);
        // Cleared so that only services started by the broadcast are counted below.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        SystemPart.waitUntil(() -> true);

        // One clock service per widget, in creation order, and no other service.
        for (int widgetId : widgetIds) {
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(WeatherUpdateTimeService.class.getName(),
                    service.getComponent().getClassName());
            assertEquals(String.valueOf(widgetId), service.getType());
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachOfTwoWidgetsKeepsItsOwnClockUntilItIsRemoved() throws Exception {
        int[] widgetIds = launcher.createWidgets(ForecastWidget.class,
                R.layout.widget_weatherforcast_weather, 2);
        SystemPart.runStartedServices();
        for (int widgetId : widgetIds) {
            View widget = launcher.getViewFor(widgetId);
            assertTrue(SystemPart.waitUntil(() -> text(widget, R.id.txtHour).length() > 0));
        }
        // Waits for both widgets' minute alarms before comparing their ids.
        SystemPart.waitUntil(() -> alarms.getScheduledAlarms().size() == 2);
        // Both ids concatenated in creation order, to match the sorted join from minuteAlarms.
        assertEquals(String.valueOf(widgetIds[0]) + widgetIds[1], minuteAlarms());

        // The deletion broadcast is addressed explicitly to ForecastWidget with the removed
        // widget's id.
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        deleted.setComponent(new ComponentName(app, ForecastWidget.class));
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[0]);
        app.sendBroadcast(deleted);
        SystemPart.waitUntil(() -> true);
        // Only the remaining widget still has a minute alarm.
        assertEquals(String.valueOf(widgetIds[1]), minuteAlarms());
    }

    /** The widget ids of the scheduled minute alarms, in order. */
    private String minuteAlarms() {
        // TreeSet sorts the types as strings and drops duplicates, so two alarms of one widget
        // count once.
        TreeSet<String> ids = new TreeSet<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getSavedIntent().getType());
        }
        return String.join("", ids);
    }

    @Test
    public void removedWidgetLeavesNoAlarmSettingOrRow() throws Exception {
        int widgetId = addWidget();
        Persistence persistence = Persistence.getInstance(app);
        // Fills every per-widget store: city, interval, configured flag, a raw webSite preference
        // and a database row, so removal can be checked against each.
        persistence.setCityNameValue("北京", widgetId);
        persistence.setIntervalweatherValue(1800, widgetId);
        persistence.setConfigured(widgetId);
        // Written directly into the weatherForcastPrefs file to check that removal also clears
        // this key.
        app.getSharedPreferences("weatherForcastPrefs", 0).edit().putInt("webSite" + widgetId, 1)
                .commit();
        WidgetEntity entity = new WidgetEntity();
        entity.setCity("Beijing");
        new DatabaseHelper(app).saveWidgetEntity(widgetId, entity);
        // the launcher's update now also arms the weather alarm
        launcher.getAppWidgetProviderFor(widgetId).onUpdate(app, AppWidgetManager.getInstance(app),
                new int[] { widgetId });
        // The minute alarm plus the weather alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        deleted.setComponent(new ComponentName(app, ForecastWidget.class));
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        app.sendBroadcast(deleted);
        SystemPart.waitUntil(() -> true);

        // Removal must cancel both alarms, clear the settings and the preference, delete the row
        // and reset WidgetBuilder.isExecute.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(persistence.getCityNameValue(widgetId));
        assertFalse(persistence.isConfigured(widgetId));
        assertFalse(app.getSharedPreferences("weatherForcastPrefs", 0).contains("webSite" + widgetId));
        assertNull(new DatabaseHelper(app).queryWidgetEntity(widgetId));
        assertFalse(WidgetBuilder.isExecute);
    }

    @Test
    public void firstWidgetReportsTheActivation() throws Exception {
        launcher.createWidget(ForecastWidget.class, R.layout.widget_weatherforcast_weather);

        // The test waits until the server has recorded exactly one activation.
        assertTrue(SystemPart.waitUntil(() -> server.activations.size() == 1));
        // The recorded line shows the uid, package and type query parameters of the activation
        // request, with type 1 for a first widget.
        assertEquals("active: uid=10001 package=cloud.zalrefen.weather type=1",
                server.activations.get(0));
    }
}
