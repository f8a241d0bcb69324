/*
 * Serves as the configuration screen for one weather widget whose id arrives as the intent's type
 * string. onCreate sets a cancelled result first, then posts a message whose handler builds and
 * shows a full-screen dialog with two spinners and a city button. Spinner selections write the
 * update interval and data source through Persistence at once and stage their positions in a
 * SharedPreferences editor that only saveConfig commits. Saving records the current hour, cancels
 * the widget's repeating update broadcast, schedules a new one at the stored interval and returns
 * RESULT_OK. The dialog's back button, its cancel message and the back key all lead to finishing
 * the activity.
 */
package cloud.zalrefen.weather;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class SettingWeatherActivity extends Activity {

    /**
     * Opened in showAlertDialog; the editor collects spinner positions until saveConfig commits
     * them, so leaving without saving drops the staged positions.
     */
    private SharedPreferences settings;

    private SharedPreferences.Editor editor;

    ArrayAdapter<String> adapter;

    ArrayAdapter<String> websiteAdapter;

    private Spinner mfixedtime;

    private Spinner msettingwebsite;

    private Button mButtonsetcity;

    /**
     * Stays 0 when parsing the intent's type fails; 0 is the value of
     * AppWidgetManager.INVALID_APPWIDGET_ID, which makes onCreate finish.
     */
    private int widgetId = 0;

    private static String TAG = "ForecastWidget";

    /**
     * Created in showAlertDialog; the negative button and onKeyDown cancel it.
     */
    AlertDialog alertDialog;
    
    private Button button_taobao, button_launcher, button_sync, button_soft,
    button_update;

    /**
     * Default display size in pixels, read in onCreate and applied to the dialog window so the
     * dialog fills the screen.
     */
    private int screenWidth;

    private int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()-------------------->");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_weatherforcast_main_settingweather);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        String appWidgetId = getIntent().getType();
        // A missing or non-numeric type throws here, is caught and printed, and leaves widgetId at
        // its initial 0.
        try {
            widgetId = Integer.parseInt(appWidgetId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(TAG, "onCreate------------------->" + widgetId);

        // Set up front so that every exit except saveConfig reports the configuration as
        // cancelled, with the widget id attached.
        setConfigureResult(RESULT_CANCELED);

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // 如果窗口不是从一个有效的id过来，则关闭该activity  
            finish();
        } else {
            // The dialog is built later, when this message is handled on the thread that created
            // the handler, after onCreate has returned.
            handler.sendEmptyMessage(0);
        }
    }

    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            showAlertDialog();
        }
    };

    /**
     * Inflates the settings layout, fills both spinners from string resources and restores their
     * saved positions from "weatherForcastPrefs", then wraps the view in a dialog whose positive
     * button calls saveConfig.
     */
    public void showAlertDialog() {
        settings = getSharedPreferences("weatherForcastPrefs", Context.MODE_PRIVATE);
        editor = settings.edit();
        View textEntryView = LayoutInflater.from(this).inflate(
                R.layout.widget_weatherforcast_settingweather, null);

        mfixedtime = (Spinner) textEntryView.findViewById(R.id.settingweather_spinner_fixedtime);
        msettingwebsite = (Spinner) textEntryView
                .findViewById(R.id.settingweather_spinner_settingwebsite);
        mButtonsetcity = (Button) textEntryView.findViewById(R.id.settingweather_button_settingcity);
        mButtonsetcity.setOnClickListener(new SelectCityListener());

        mfixedtime.setPrompt("请选择");
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(getResources().getString(R.string.widget_weatherforcast_half_an_hour));
        adapter.add(getResources().getString(R.string.widget_weatherforcast_one_hour));
        adapter.add(getResources().getString(R.string.widget_weatherforcast_two_hour));
        adapter.add(getResources().getString(R.string.widget_weatherforcast_four_hour));
        adapter.add(getResources().getString(R.string.widget_weatherforcast_six_hour));
        adapter.add(getResources().getString(R.string.widget_weatherforcast_eight_hour));
        adapter.add(getResources().getString(R.string.widget_weatherforcast_twelve_hour));
        adapter.add(getResources().getString(R.string.widget_weatherforcast_ershisi_hour));
        mfixedtime.setAdapter(adapter);
        // Keys carry the widget id, so widget 5 reads "weather_time5"; with no stored value the
        // first entry, position 0, is selected.
        int time = settings.getInt("weather_time" + widgetId, 0);
        mfixedtime.setSelection(time);
        mfixedtime.setOnItemSelectedListener(new SpinnerFixedtimeSelectedListener());
        mfixedtime.setVisibility(View.VISIBLE);
        settings.getBoolean("mautoCheckBoxUpdate" + widgetId, true);

        mfixedtime.setPrompt("请选择");
        websiteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        websiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        websiteAdapter.add(getResources().getString(R.string.widget_weatherforcast_weather_of_guge));
        websiteAdapter.add(getResources().getString(R.string.widget_weatherforcast_weather_of_yahu));

        msettingwebsite.setAdapter(websiteAdapter);
        // Same pattern as the interval spinner: widget 5 reads "webSite5", defaulting to position
        // 0.
        int webSite = settings.getInt("webSite" + widgetId, 0);
        msettingwebsite.setSelection(webSite);
        msettingwebsite.setOnItemSelectedListener(new SpinnerWebsiteSelectedListener());
        msettingwebsite.setVisibility(View.VISIBLE);

        alertDialog = new AlertDialog.Builder(SettingWeatherActivity.this)
                .setTitle(R.string.widget_weatherforcast_wallpaper_auto_update_setting)
                .setView(textEntryView)
                .setPositiveButton(R.string.widget_weatherforcast_btnsave,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                saveConfig();
                            }
                        })
                .setNegativeButton(R.string.widget_weatherforcast_back,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                alertDialog.cancel();
                                SettingWeatherActivity.this.finish();
                            }
                        }).create();

        // Sized to the full display width and height before it is shown.
        alertDialog.getWindow().setLayout(screenWidth, screenHeight);
        alertDialog.show();
        // With the dialog cancelable, the back key and cancel() both deliver the cancel message
        // below, whose handler finishes the activity.
        alertDialog.setCancelable(true);
        alertDialog.setCancelMessage(Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.v(TAG, "alertDialog----------->取消事件");
                SettingWeatherActivity.this.finish();
                super.handleMessage(msg);
            }
        }, 1));

    }

    //保存当前小时并标记为已配置
    private void saveWidgetConfig(int appWidgetId) {
        Persistence persistence = Persistence.getInstance(this);
        Time today = new Time();
        today.setToNow();
        // today.hour is local time from 0 to 23; at 14:35 the value stored is 14.
        int hour = today.hour;
        persistence.setIntervalClockValue(hour, appWidgetId);
        persistence.setConfigured(appWidgetId);
    }

    /**
     * Runs from the positive button. The order is: mark the widget configured, commit the staged
     * spinner positions, cancel the old repeating alarm, read back the interval the spinner
     * listener stored, schedule a new alarm with it, and report RESULT_OK.
     */
    public void saveConfig() {
        saveWidgetConfig(widgetId);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            editor.commit();
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Passing -1 makes cancelAlarmBroadcast's timeValue check true, so the existing alarm
            // is always cancelled here.
            cancelAlarmBroadcast(this, widgetId, ForecastWidget.URI_SCHEME, -1);
            int updatetime = Persistence.getInstance(this).getIntervalweatherValue(widgetId);
            Log.v(TAG, "updatetime------------>" + updatetime);
            // The same interval goes in as text and as fallback; getValidateValue uses the
            // fallback only when the parsed value is not positive.
            sendAlarmBroadcast(ForecastWidget.URI_SCHEME, String.valueOf(updatetime), updatetime);
            setConfigureResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Returns value when positive, else dftValue; for example (0, 3600) gives 3600 and (1800,
     * 3600) gives 1800.
     */
    private int getValidateValue(int value, int dftValue) {
        return value > 0 ? value : dftValue;
    }

    // 时钟更新  
    public void sendAlarmBroadcast(String uriScheme, String timeValue, int dftTimeValue) {

        Intent intent = new Intent();
        intent.setAction("update_weather");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
        intent.setData(Uri.withAppendedPath(Uri.parse(uriScheme + "://widget/id/"),
                String.valueOf(widgetId)));
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with these.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME does not wake the device; the first broadcast is due now, then one
        // every interval seconds times 1000, so 1800 gives 1,800,000 ms.
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);
        // 按间隔秒数重复发送更新广播
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(),
                getValidateValue(Integer.valueOf(timeValue), dftTimeValue) * 1000, pendingIntent);
    }

    private void cancelAlarmBroadcast(Context context, int appWidgetId, String uriScheme,
            int timeValue) {
        // 设置唤醒的广播  
        Intent intent = new Intent();
        // Action, data URI and request code must match sendAlarmBroadcast's intent for this
        // PendingIntent to match the scheduled one.
        intent.setAction("update_weather");
        // 填充传递的数据  
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        intent.setData(Uri.withAppendedPath(Uri.parse(uriScheme + "://widget/id/"),
                String.valueOf(appWidgetId)));
        // 获得pendingIntent  
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only a non-positive timeValue cancels; a positive one builds the PendingIntent and
        // leaves the alarm in place.
        if (timeValue <= 0) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public void setConfigureResult(int resultCode) {
        // 返回配置结果
        Intent resultValue = new Intent();
        // The result carries the widget id so the receiver can tell which widget the result is
        // for.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(resultCode, resultValue);
    }

    class SpinnerFixedtimeSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Maps spinner position to an interval in seconds in adapter order: 0 is 1800, 1 is
            // 3600, 2 is 7200, 3 is 14400, 4 is 21600, 5 is 28800, 6 is 43200, 7 is 86400. Each
            // case writes the interval through Persistence immediately and stages the position;
            // any other position does nothing.
            switch (position) {
                case 0: {
                    Persistence.getInstance(SettingWeatherActivity.this).setIntervalweatherValue(
                            1800, widgetId);
                    editor.putInt("weather_time" + widgetId, 0);
                    break;
                }
                case 1: {
                    Persistence.getInstance(SettingWeatherActivity.this).setIntervalweatherValue(
                            3600, widgetId);
                    editor.putInt("weather_time" + widgetId, 1);
                    break;
                }
                case 2: {
                    Persistence.getInstance(SettingWeatherActivity.this).setIntervalweatherValue(
                            7200, widgetId);
                    editor.putInt("weather_time" + widgetId, 2);
                    break;
                }
                case 3: {
                    Persistence.getInstance(SettingWeatherActivity.this).setIntervalweatherValue(
                            14400, widgetId);
                    editor.putInt("weather_time" + widgetId, 3);
                    break;
                }
                case 4: {
                    Persistence.getInstance(SettingWeatherActivity.this).setIntervalweatherValue(
                            21600, widgetId);
                    editor.putInt("weather_time" + widgetId, 4);
                    break;
                }
                case 5: {
                    Persistence.getInstance(SettingWeatherActivity.this).setIntervalweatherValue(
                            28800, widgetId);
                    editor.putInt("weather_time" + widgetId, 5);
                    break;
                }
                case 6: {
                    Persistence.getInstance(SettingWeatherActivity.this).setIntervalweatherValue(
                            43200, widgetId);
                    editor.putInt("weather_time" + widgetId, 6);
                    break;
                }
                case 7: {
                    Persistence.getInstance(SettingWeatherActivity.this).setIntervalweatherValue(
                            86400, widgetId);
                    editor.putInt("weather_time" + widgetId, 7);
                    break;
                }

            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class SpinnerWebsiteSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Position 0 stores "guge" and position 1 stores "yahu", matching the adapter order,
            // and stages the position under "webSite" plus the widget id; other positions do
            // nothing.
            switch (position) {
                case 0: {
                    Persistence.getInstance(SettingWeatherActivity.this)
                            .setIsUpdateAutoWebsiteValue("guge", widgetId);
                    editor.putInt("webSite" + widgetId, 0);
                    break;
                }
                case 1: {
                    Persistence.getInstance(SettingWeatherActivity.this)
                            .setIsUpdateAutoWebsiteValue("yahu", widgetId);
                    editor.putInt("webSite" + widgetId, 1);
                    break;
                }

            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class SelectCityListener implements View.OnClickListener {

        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(SettingWeatherActivity.this, SelectCity.class);
            // SelectCity parses this type string back into the widget id, so it must stay the
            // plain number.
            intent.setType(String.valueOf(widgetId));
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancelling the dialog triggers its cancel message, which finishes the activity; the key
        // event still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alertDialog.cancel();
        }
        return super.onKeyDown(keyCode, event);
    }
}
