/*
 * Home-screen widget provider that draws each configured widget from values saved in Persistence
 * and drives refreshes through alarms and services. onUpdate starts WeatherUpdateTimeService for
 * every widget. It then paints location, icon, condition, temperature, clock and dates, and
 * re-arms a repeating "update_weather" alarm. That alarm's broadcast returns to onReceive, which
 * starts ForcastService for widgets that are still configured. A time change restarts the time
 * service for every widget, and a deletion tears down the alarm, services, preferences and
 * database rows.
 */
package cloud.zalrefen.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import cloud.zalrefen.weather.util.ForcastUtil;
import cloud.zalrefen.weather.util.Utils;

public class ForecastWidget extends AppWidgetProvider{
private static final String TAG = "ForecastWidget";
//設定 sheme大全域
public static final String URI_SCHEME = "forecast_widget_weather";
public static boolean isSetWallPaper = true;

/**
 * Set to 1 in onReceive each time the weather alarm starts ForcastService.
 */
public static int brocast = 0;

   /**
    * For each widget id, starts the time service with the id as the intent type. If a city was
    * saved, it also redraws the widget from stored values and re-arms its weather alarm. Widgets
    * with no saved city get only the service start.
    */
   @Override
   public void onUpdate(Context context,
     AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Log.v(TAG, "onUpdate----widegtIds----->" + appWidgetIds.length);
    
    for (int widgetId : appWidgetIds) { //可有複數widget
     Log.v(TAG, "onUpdate()------------------>" + widgetId);
     Intent localIntent = new Intent(context, WeatherUpdateTimeService.class);
     
     // The id is passed as the intent type, which is the same convention ForecastFuture parses.
     localIntent.setType(String.valueOf(widgetId));
     context.startService(localIntent);
     //抓出所儲存的widget設定內容
     Persistence persistence = Persistence.getInstance(context); 
     // Interval in seconds; sendAlarmBroadcast multiplies it by 1000 when it sets the alarm.
     int updateTime= persistence.getIntervalweatherValue(widgetId);
     String citypersis = persistence.getCityNameValue(widgetId);
     
     if(citypersis != null){
      //物件(取用哪個套件的，取用哪個widget)
      RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_weatherforcast_weather);
      final String temp = persistence.getWeatherTempreture(widgetId);
      final String location = persistence.getWeatherCityNameValue(widgetId);
      final int weatherPic = persistence.getCurrentWeatherPicValue(widgetId); 
      final String weather = persistence.getWeatherCondition(widgetId);
      views.setTextViewText(R.id.widget_location, location);
      views.setImageViewResource(R.id.weather_pic, weatherPic);
      views.setTextViewText(R.id.widget_weather, weather);
      views.setTextViewText(R.id.widget_temperature, temp);
      
      //時間數位化
      Time time = new Time();

      time.setToNow();
      int hour = time.hour;
      String Shour="";
      // Pads the hour and minute to two digits, e.g. 7 becomes "07" and 14 stays "14".
      if(hour>9){
       Shour = String.valueOf(hour);
      }else{
       Shour ="0" +hour;
      }
      views.setTextViewText(R.id.txtHour, Shour);
      Log.v(TAG, "hour---------->"+ hour);
      int minute = time.minute;
      String Sminute ="";
      if(minute >9){
       Sminute = String.valueOf(minute);
      }else{
       Sminute ="0" +minute;
      }
      
      views.setTextViewText(R.id.txtMinute,Sminute);
      
      // Time.weekDay runs from 0 for Sunday to 6 for Saturday.
      int day_of_week = time.weekDay;
      //星期
      CharSequence dt = DateFormat.format(context.getString(R.string.widget_weatherforcast_dateFormat), time.toMillis(false));
      views.setTextViewText(R.id.widget_week, ForcastUtil.getDayofWeek(context,day_of_week));
      //西元日期
      views.setTextViewText(R.id.widget_solar_calendar, dt);
      //農曆
      views.setTextViewText(R.id.widget_lunar_calendar, ForcastUtil.getLunar());
            
      // Nothing on the home screen changes until the finished RemoteViews are pushed here.
      appWidgetManager.updateAppWidget(widgetId, views);
      
      // A timeValue of 0 counts as at most 0, so the old alarm really is cancelled before a fresh
      // repeating one is set that starts now.
      cancelAlarmBroadcast(context, widgetId, URI_SCHEME, 0);
      sendAlarmBroadcast(URI_SCHEME, String.valueOf(updateTime), updateTime, widgetId, context);
     } 
    }
   }

   public void onEnabled(Context context) {
    System.out.println("sys: 激活------->");
    // Utils runs on a new thread, so onEnabled returns without waiting for it.
    Thread thread = new Thread(new Runnable() {
     public void run() {
      new Utils(context,"1");
     }
    });
    thread.start();
   }

   /**
    * (覆蓋方法)
    * 功能：☆會連動停止ForcastService。
    * 方法：抓取ID移除他的鬧鐘、服務與設定		*/
   @Override
   public void onDeleted(final Context context, final int[] appWidgetIds) {

    for (int appWidgetId : appWidgetIds) {
     Log.v(TAG, "onDelete()-------------->" + appWidgetId);

     // -1 is at most 0, so the weather alarm for this id is cancelled.
     cancelAlarmBroadcast(context, appWidgetId, URI_SCHEME, -1);
     
     Intent localIntentUpdateTime = new Intent(context, WeatherUpdateTimeService.class);
     // stopService ends the single running service instance, whichever widget started it; delete
     // is then handed this widget's id.
     context.stopService(localIntentUpdateTime); //停止某個服務
     WeatherUpdateTimeService.delete(context, appWidgetId);
     
     //Local端執行服務
     Intent localIntent = new Intent(context,ForcastService.class);
     context.stopService(localIntent);
     
     deleteStateForId(context, appWidgetId);//桌面widget砍掉後把值歸0
     WidgetBuilder.isExecute = false;
     
    }
    super.onDeleted(context, appWidgetIds);
   }
     
 /* (覆蓋方法) 
   * 功能：☆處理widget刪除、時間變動與天氣更新的廣播
   * 方法：時間變動時重新呼叫WeatherUpdateTimeService*/
  @Override
  public void onReceive(Context context, Intent intent) {
   Log.v(TAG, "onReceive()----------->"+ intent.getAction());
   
   // A deletion arrives with a single id extra. An invalid id is ignored; otherwise the id goes
   // through onDeleted. super is not called in this branch, so the base class does not dispatch
   // onDeleted a second time.
   if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())){
    
    Bundle bundle = intent.getExtras();
    int widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
    if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
     int[] id ={ widgetId };
     onDeleted(context, id);
    }
    
   }else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED)){
    
    // On a clock change, every widget of this provider restarts WeatherUpdateTimeService with its
    // id as the type.
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context); //抓manager
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ForecastWidget.class));
    Log.v(TAG,"appWidgetIs------->" + appWidgetIds.length);
    for (int widgetId : appWidgetIds) { //一時多widget 用迴圈
     //check uptime
     Intent localIntentTime = new Intent(context,WeatherUpdateTimeService.class);
     localIntentTime.setType(String.valueOf(widgetId));
     context.startService(localIntentTime);  
    }
   }else if(intent.getAction().equals("update_weather")){
    
    Persistence persistence = Persistence.getInstance(context);
    
    
    Bundle bundle = intent.getExtras();    
    int[] appWidgetIds = bundle.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    if (URI_SCHEME.equals(intent.getScheme())) {
     for (int widgetId : appWidgetIds) {
      // 判斷之前有沒有儲存過這個widgetId 
      if (persistence.isConfigured(widgetId)) {
       int update_weatherTime = Persistence.getInstance(context).getIntervalweatherValue(widgetId);
       
       // cancelAlarmBroadcast cancels only when the interval is at most 0, so a positive interval
       // leaves the repeating alarm running.
       ForecastWidget.cancelAlarmBroadcast(context, widgetId,ForecastWidget.URI_SCHEME, update_weatherTime);
       brocast =1;
       Intent localIntent = new Intent(context,ForcastService.class); 
       // ForcastService gets the id as an int extra "widgetId", not as the intent type.
       localIntent.putExtra("widgetId",widgetId);
       context.startService(localIntent);
      }
     }
    }
    super.onReceive(context, intent);
   }else{
    // Other actions, including the standard update broadcast, go to the base class, which
    // dispatches them to onUpdate and the other callbacks.
    super.onReceive(context, intent);
   }
  }
  
  /**
    * (同步方法)
    * 功能：☆timeValue 不大於0時，取消此widget的天氣更新鬧鐘。
    * 參數：(1)上下文 (2)widget id (3)uri scheme (4)更新間隔*/
  public static void cancelAlarmBroadcast(Context context, int widgetId, String uriScheme, int timeValue){
   // The cancel finds the alarm only if this intent matches the one from sendAlarmBroadcast in
   // action and data URI; extras play no part in PendingIntent matching.
   Intent updateIntent = new Intent();
   updateIntent.setAction("update_weather");
   updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
   updateIntent.setData(Uri.withAppendedPath(Uri.parse(uriScheme+"://widget/id/"),String.valueOf(widgetId)));
   
   // Every widget uses request code 0; the per-widget data URI is what keeps each widget's
   // PendingIntent separate.
   PendingIntent pendingBackground = PendingIntent.getBroadcast(context, 0, updateIntent,PendingIntent.FLAG_UPDATE_CURRENT);

   AlarmManager mBackgroundAlarmMgr = 
     (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

   if(timeValue <= 0){
    mBackgroundAlarmMgr.cancel(pendingBackground);
   }
  }

  
  /**
    * (同步方法)
    * 功能：☆取消WeatherUpdateTimeService的時間定時器。
    * 參數：(1)上下文 (2)widget id*/
  public static void cancelAlarm(Context context, int widgetId){

   Log.v(TAG,"取消時間定時器------------->");
   
   // This PendingIntent matches on the service component, the action "update_time" and the widget
   // id set as the type.
   Intent intent = new Intent(context, WeatherUpdateTimeService.class);
   intent.setAction("update_time");
   intent.setType(String.valueOf(widgetId)); 

   PendingIntent mPendingIntent = PendingIntent.getService(context, 0, intent,widgetId);
   AlarmManager mAlarmManager  = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
   mAlarmManager.cancel(mPendingIntent);    
  }
  
  /**
    * (同步方法)
    * 功能：☆設定定時更新天氣的重複鬧鐘
    * 參數：(1)uri scheme (2)更新間隔秒數 (3)預設間隔 (4)widget id (5)上下文*/
  public void sendAlarmBroadcast(String uriScheme, String updateTimeSecond, int dftTimeValue, int widgetId, Context context){
   
   Intent updateIntent = new Intent();
   updateIntent.setAction("update_weather");
   updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
   updateIntent.setData(Uri.withAppendedPath(Uri.parse(uriScheme+"://widget/id/"),String.valueOf(widgetId)));
   
   PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent,PendingIntent.FLAG_UPDATE_CURRENT);
   AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
   // The interval is converted to milliseconds, e.g. 1800 seconds gives 1,800,000 ms. The first
   // firing is immediate, and ELAPSED_REALTIME_WAKEUP wakes the device. A non-numeric
   // updateTimeSecond makes Integer.valueOf throw.
   mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime(),getValidateValue(Integer.valueOf(updateTimeSecond), dftTimeValue)*1000,mPendingIntent); //type, trigger, interval, operation
  }
 
  /**
   * Falls back to defValue when the interval is not positive, e.g. (0, 900) returns 900.
   */
  private int getValidateValue(int updateTime, int defValue){
    return updateTime > 0 ? updateTime : defValue;
  }
  /**
    * (同步方法)
    * 功能：☆刪除此widget的設定與資料庫資料
    * 參數：(1)上下文 (2)widget id*/
  private void deleteStateForId(Context context, int widgetId) {
   Log.v(TAG,"deleteStateForId()------------->" + widgetId);
   Persistence.getInstance(context).removeWidgetConfig(widgetId);
   // Per-widget keys carry the id as a suffix, e.g. "webSite12"; the shared "widgetId" key is
   // removed whichever widget is deleted.
   SharedPreferences prefs = context.getSharedPreferences("weatherForcastPrefs", Context.MODE_PRIVATE);
   SharedPreferences.Editor editor = prefs.edit();
   
   //remove
   editor.remove("webSite"+widgetId);
   editor.remove("weather_time"+widgetId);
   editor.remove("mautoCheckBoxUpdate"+widgetId);
   editor.remove("widgetId");
   editor.commit();
   
   // After the preferences, this widget's forecast rows and widget row are deleted from the
   // database.
   DatabaseHelper dBHelperUpdate = new DatabaseHelper(context);
   //delete ALL
   dBHelperUpdate.deleteForecastEntity(widgetId);
   dBHelperUpdate.deleteWidgetEntity(widgetId);
  }
}
