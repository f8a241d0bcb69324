package cloud.zalrefen.weather;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;

/**
 * The start: adds a widget to the home screen as the launcher does, runs the services that the app
 * starts as the system does, and prints what the widget shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void addWidgetToHomeScreen() throws Exception {
        SystemPart.freshApp();
        // The widget's weather comes from the server serving stubs/updates.
        SystemPart.startServer(new File("stubs/updates"));
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(
                RuntimeEnvironment.getApplication()));
        int widgetId = launcher.createWidget(ForecastWidget.class,
                R.layout.widget_weatherforcast_weather);
        // Robolectric only records the services the app asks to start; running them here lets the
        // widget be filled.
        SystemPart.runStartedServices();
        View widget = launcher.getViewFor(widgetId);
        // The lunar date is taken as the sign that the widget is filled; after ten seconds the
        // line is printed as it stands.
        SystemPart.waitUntil(() -> text(widget, R.id.widget_lunar_calendar).length() > 0);
        System.out.println("widget " + widgetId + ": " + text(widget, R.id.txtHour) + ":"
                + text(widget, R.id.txtMinute) + " " + text(widget, R.id.widget_week) + " "
                + text(widget, R.id.widget_solar_calendar) + " "
                + text(widget, R.id.widget_lunar_calendar));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
