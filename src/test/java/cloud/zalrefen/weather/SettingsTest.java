/*
 * Drives SettingWeatherActivity and SelectCity under Robolectric, each launched with an intent
 * whose MIME type carries the widget id. The tests check what the screens write to Persistence,
 * the repeating alarm that saving schedules, and the result each activity finishes with. Each test
 * first calls freshApp, so that Persistence is built again for the current test's application.
 */
package cloud.zalrefen.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings dialog and the city picker, opened as the widget's tap opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;

    @Before
    public void setUp() {
        // Clearing Persistence.INSTANCE stops getInstance from returning the object tied to an
        // earlier test's application, whose stored values these assertions would not see.
        SystemPart.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The widget id travels as the intent's type string: 7 becomes "7". The picker test further on
     * checks that the city picker receives its id the same way.
     */
    private static Intent forWidget(int widgetId) {
        Intent intent = new Intent();
        intent.setType(String.valueOf(widgetId));
        return intent;
    }

    /**
     * The dialog may not exist right after setup, so waitUntil runs the main looper until some
     * dialog appears, for up to ten seconds. The latest dialog is then cast to AlertDialog.
     */
    private AlertDialog openSettings(Activity activity) throws InterruptedException {
        SystemPart.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveConfiguresTheWidgetAndSchedulesItsWeatherUpdate() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingWeatherActivity.class, forWidget(7))
                .setup().get();
        AlertDialog dialog = openSettings(activity);
        Spinner interval = dialog.findViewById(R.id.settingweather_spinner_fixedtime);
        Spinner source = dialog.findViewById(R.id.settingweather_spinner_settingwebsite);
        assertEquals(8, interval.getCount());
        assertEquals("半小时", interval.getItemAtPosition(0));
        assertEquals(2, source.getCount());
        assertEquals("雅虎天气", source.getItemAtPosition(1));
        assertEquals("设置城市", ((Button) dialog.findViewById(
                R.id.settingweather_button_settingcity)).getText().toString());

        // Position 1 of the interval spinner is expected to store 3600 seconds, and position 1 of
        // the source spinner the value "yahu", as checked after the save.
        interval.setSelection(1);
        source.setSelection(1);
        // An always-true condition makes waitUntil idle the main looper once, so the selection
        // callbacks run before OK is clicked.
        SystemPart.waitUntil(() -> true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemPart.waitUntil(() -> true);

        Persistence persistence = Persistence.getInstance(app);
        assertTrue(persistence.isConfigured(7));
        assertEquals(3600, persistence.getIntervalweatherValue(7));
        assertEquals("yahu", persistence.IsUpdateAutoWebsiteValue(7));
        // The saved intent of the alarm's PendingIntent names the widget by a data URI ending in
        // its id. The repeat interval is the stored seconds times 1000: 3600 becomes 3,600,000 ms.
        ScheduledAlarm update = shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent broadcast = shadowOf(update.operation).getSavedIntent();
        assertEquals("update_weather", broadcast.getAction());
        assertEquals("forecast_widget_weather://widget/id/7", broadcast.getDataString());
        assertEquals(3600 * 1000, update.interval);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpenTheCityPickerForTheirWidgetAndCloseWithoutAWidget() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingWeatherActivity.class, forWidget(7))
                .setup().get();
        openSettings(activity).findViewById(R.id.settingweather_button_settingcity).performClick();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectCity.class.getName(), picker.getComponent().getClassName());
        assertEquals("7", picker.getType());

        // Built with no intent type, so there is no widget id; the activity is expected to finish
        // at once with RESULT_CANCELED.
        Activity none = Robolectric.buildActivity(SettingWeatherActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    @Test
    public void cityPickerStoresAPresetOrATypedCityAndRefusesAnEmptyOne() throws Exception {
        SelectCity picker = Robolectric.buildActivity(SelectCity.class, forWidget(7)).setup().get();
        GridView grid = picker.findViewById(R.id.girdview);
        // The grid lists 21 preset cities. Clicking position 3 stores "大连" for widget 7 and closes
        // the picker.
        assertEquals(21, grid.getAdapter().getCount());
        grid.performItemClick(null, 3, 3);
        assertEquals("大连", Persistence.getInstance(app).getCityNameValue(7));
        assertTrue(picker.isFinishing());

        picker = Robolectric.buildActivity(SelectCity.class, forWidget(7)).setup().get();
        Button save = picker.findViewById(R.id.search_button);
        assertEquals("保存", save.getText().toString());
        // With the text box still empty, saving shows a toast and leaves the picker open.
        save.performClick();
        assertEquals("请输入城市", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        ((EditText) picker.findViewById(R.id.addcity_edittext)).setText("拉萨");
        save.performClick();
        assertEquals("拉萨", Persistence.getInstance(app).getCityNameValue(7));
        assertTrue(picker.isFinishing());
        // Widget 8 was never given a city, so its value stays null: cities are stored per widget
        // id.
        assertNull(Persistence.getInstance(app).getCityNameValue(8));
    }
}
