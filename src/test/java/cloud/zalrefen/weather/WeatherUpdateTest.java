/*
 * Exercises the scheduled weather update end to end under Robolectric. A widget is created and
 * configured in Persistence, its update alarm is fired by hand, the started services are run, and
 * the test waits for the result. It then checks the widget's text, Persistence, the DatabaseHelper
 * rows and the ForecastFuture screen. A local WeatherServer serves the city list and the files in
 * stubs/updates.
 */
package cloud.zalrefen.weather;

import static org.junit.Assert.assertEquals;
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
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import cloud.zalrefen.weather.util.ForcastUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import stubs.WeatherServer;

/** The scheduled weather update from each source, and the forecast screen. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateTest {

    private Application app;
    /**
     * The shadow used to create widgets and to read the views shown for them.
     */
    private ShadowAppWidgetManager launcher;
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        SystemPart.freshApp();
        server = SystemPart.startServer(new File("stubs/updates"));
        app = RuntimeEnvironment.getApplication();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A widget configured for the city and source, whose update alarm then fires. */
    private int updateWeather(String city, String web) throws Exception {
        // Each call creates a new widget, so the ids of successive calls differ.
        int widgetId = launcher.createWidget(ForecastWidget.class,
                R.layout.widget_weatherforcast_weather);
        Persistence persistence = Persistence.getInstance(app);
        persistence.setCityNameValue(city, widgetId);
        persistence.setIsUpdateAutoWebsiteValue(web, widgetId);
        // The interval is 1800 seconds.
        persistence.setIntervalweatherValue(1800, widgetId);
        persistence.setConfigured(widgetId);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // onUpdate is called directly so that it schedules the update alarm found below.
        launcher.getAppWidgetProviderFor(widgetId).onUpdate(app, manager, new int[] { widgetId });
        // Discards the services that onUpdate started, so the later runs execute only the work
        // started by the alarm's broadcast.
        shadowOf(app).clearStartedServices();

        // the alarm fires; Robolectric merges a receiver's intent filters and drops their data
        // schemes, so the system's match of update_weather to ForecastWidget is made here
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE));
        // An alarm matches when its intent's data ends in "/id/<id>", for example ".../id/7".
        // setComponent makes the broadcast explicit, so it reaches ForecastWidget.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
            if (String.valueOf(broadcast.getData()).endsWith("/id/" + widgetId)) {
                broadcast.setComponent(new ComponentName(app, ForecastWidget.class));
                app.sendBroadcast(broadcast);
            }
        }
        // Idles the main looper so the receiver handles the broadcast and asks for its service.
        SystemPart.waitUntil(() -> true);
        SystemPart.runStartedServices();
        // The toast count is taken now, so a toast shown by the service can be told apart from
        // earlier ones.
        int toasts = shadowOf(app).getShownToasts().size();
        // done when the service asks for the redraw or shows its toast
        SystemPart.waitUntil(() -> shadowOf(app).peekNextStartedService() != null
                || shadowOf(app).getShownToasts().size() > toasts);
        // Runs the redraw service that the update service asked for.
        SystemPart.runStartedServices();
        // A failed update leaves the weather city name null, and there is then no redraw to wait
        // for.
        if (persistence.getWeatherCityNameValue(widgetId) != null) {
            // the redraw is applied on the service's thread: wait for the last text that it sets
            SystemPart.waitUntil(() -> text(launcher.getViewFor(widgetId), R.id.widget_temperature)
                    .length() > 0);
        }
        return widgetId;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void googleWeatherIsStoredAndShownOnTheWidget() throws Exception {
        int widgetId = updateWeather("北京", "guge");

        View widget = launcher.getViewFor(widgetId);
        assertEquals("北京", text(widget, R.id.widget_location));
        assertEquals("Fair", text(widget, R.id.widget_weather));
        assertEquals("-1°", text(widget, R.id.widget_temperature));
        Persistence persistence = Persistence.getInstance(app);
        assertEquals(R.drawable.widget_weatherforcast_sunny,
                persistence.getCurrentWeatherPicValue(widgetId));
        assertEquals("guge", persistence.getWeatherWebsiteValue(widgetId));
        // The stored entity for the widget is expected to hold four forecast details.
        assertEquals(4, new DatabaseHelper(app).queryWidgetEntity(widgetId).getDetails().size());
    }

    @Test
    public void yahooWeatherIsStoredAndShownOnTheWidget() throws Exception {
        int widgetId = updateWeather("上海", "yahu");

        View widget = launcher.getViewFor(widgetId);
        assertEquals("上海", text(widget, R.id.widget_location));
        assertEquals("小雨", text(widget, R.id.widget_weather));
        assertEquals("6°", text(widget, R.id.widget_temperature));
        assertEquals(R.drawable.widget_weatherforcast_lightrain,
                Persistence.getInstance(app).getCurrentWeatherPicValue(widgetId));
    }

    @Test
    public void cityTypedPlainlyIsFoundAndAChanceOfRainGetsItsOwnPicture() throws Exception {
        int widgetId = updateWeather("安庆", "guge");

        assertEquals("安庆", text(launcher.getViewFor(widgetId), R.id.widget_location));
        // The expected picture depends on whether it is day or night when the test runs.
        assertEquals(ForcastUtil.isDaytime() ? R.drawable.widget_weatherforcast_cloudyrain
                : R.drawable.widget_weatherforcast_cloudyrain_n,
                Persistence.getInstance(app).getCurrentWeatherPicValue(widgetId));
    }

    @Test
    public void weatherThatCannotBeHadShowsTheToastAndStoresNothing() throws Exception {
        // Three city and source pairs that are expected to fail. Each must end with the failure
        // toast and with nothing stored in Persistence or the database.
        String[][] cases = { { "火星城", "guge" }, { "南京", "guge" }, { "南京", "yahu" } };
        for (String[] failing : cases) {
            int widgetId = updateWeather(failing[0], failing[1]);
            // The city is the assertion message, so a failure names the case.
            assertEquals(failing[0], "获取天气失败", ShadowToast.getTextOfLatestToast());
            assertNull(Persistence.getInstance(app).getWeatherCityNameValue(widgetId));
            assertNull(new DatabaseHelper(app).queryWidgetEntity(widgetId));
        }
        // With the server stopped, an otherwise good request must fail the same way. The server is
        // started again at the end so tearDown stops a live one.
        server.stop();
        ShadowToast.reset();
        int widgetId = updateWeather("北京", "guge");
        assertEquals("server down", "获取天气失败", ShadowToast.getTextOfLatestToast());
        assertNull(Persistence.getInstance(app).getWeatherCityNameValue(widgetId));
        server = SystemPart.startServer(new File("stubs/updates"));
    }

    /**
     * ForecastFuture reads the widget id from the intent type and the source from the extra "web"
     * plus the id, such as "web7".
     */
    private ForecastFuture openForecast(int widgetId, String web) {
        Intent tap = new Intent();
        tap.setType(String.valueOf(widgetId));
        tap.putExtra("web" + widgetId, web);
        return Robolectric.buildActivity(ForecastFuture.class, tap).setup().get();
    }

    /**
     * Asks the adapter for a fresh row view at the position, passing no view to reuse.
     */
    private static View row(ForecastFuture screen, int position) {
        ListAdapter rows = screen.getListView().getAdapter();
        return rows.getView(position, null, screen.getListView());
    }

    @Test
    public void forecastScreenShowsGoogleWeatherAndItsComingDays() throws Exception {
        ForecastFuture screen = openForecast(updateWeather("北京", "guge"), "guge");

        assertEquals("北京", text(screen.getWindow().getDecorView(), R.id.dCityText));
        assertEquals("湿度： 16%", text(screen.getWindow().getDecorView(), R.id.dHumidityText));
        assertEquals("-1°", text(screen.getWindow().getDecorView(), R.id.dTempCText));
        assertEquals(4, screen.getListView().getAdapter().getCount());
        String[] week = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting one indexes the array: row 0 is
        // today, and Sunday gives "周日".
        assertEquals(week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1],
                text(row(screen, 0), R.id.ddDayText));
        assertEquals("Clear", text(row(screen, 0), R.id.ddConditionText));
        assertEquals("-10°/1°", text(row(screen, 0), R.id.ddTempCText));
        // a sunny picture spins alone
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.imagesLayout)).getChildCount());
    }

    @Test
    public void forecastScreenShowsYahooWeatherAndItsComingDays() throws Exception {
        ForecastFuture screen = openForecast(updateWeather("上海", "yahu"), "yahu");

        assertEquals("Shanghai", text(screen.getWindow().getDecorView(), R.id.dCityText));
        assertEquals("Light Rain", text(screen.getWindow().getDecorView(), R.id.dConditionText));
        assertEquals(4, screen.getListView().getAdapter().getCount());
        String[] week = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        // Row 1 is tomorrow. DAY_OF_WEEK % 7 steps one day ahead in an array that starts at
        // Sunday: Saturday (7) gives index 0, "星期日", and Sunday (1) gives "星期一".
        assertEquals(week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7],
                text(row(screen, 1), R.id.ddDayText));
        assertEquals("雨", text(row(screen, 1), R.id.ddConditionText));
        assertEquals("3°/7°", text(row(screen, 1), R.id.ddTempCText));
        // light rain adds eight streaks and three drops over the picture
        assertEquals(12, ((ViewGroup) screen.findViewById(R.id.imagesLayout)).getChildCount());
    }
}
