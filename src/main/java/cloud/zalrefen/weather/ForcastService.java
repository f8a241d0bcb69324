/*
 * Refreshes one widget's weather. onStart hands the widget id to a new thread, which reads the
 * city and source from Persistence, fetches the source's XML and parses it into a WidgetEntity.
 * The thread then stores the entity in DatabaseHelper and in Persistence before asking
 * WeatherUpdateTimeService to redraw. Any exception while translating, fetching or parsing is
 * caught and leaves no entity, which ends in the failure toast with nothing stored. Google answers
 * are read from data attributes of named elements, Yahoo answers from attributes of elements found
 * by local name under any namespace.
 */
package cloud.zalrefen.weather;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import cloud.zalrefen.weather.util.ForcastEntity;
import cloud.zalrefen.weather.util.ForcastUtil;
import cloud.zalrefen.weather.util.TransCityName;
import cloud.zalrefen.weather.util.Utils;
import cloud.zalrefen.weather.util.WidgetEntity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the weather of the widget given by the int extra "widgetId" from its chosen source
 * ("guge" or "yahu"), in a thread of its own. The weather is stored in the database and in
 * Persistence and the widget is redrawn; when it can't be had, a toast says so and nothing is
 * stored.
 */
public class ForcastService extends Service {

    /**
     * The city's English name is appended, then &hl=zh-cn.
     */
    private static final String GOOGLE = "http://www.google.com/ig/api?weather=";

    /**
     * The location code from TransCityName.sCityTableYAHOO is appended, then &u=c for Celsius.
     */
    private static final String YAHOO = "http://weather.yahooapis.com/forecastrss?p=";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            // A missing extra gives widget id 0.
            final int widgetId = intent.getIntExtra("widgetId", 0);
            // The fetch does network I/O, which Android forbids on the main thread; stopSelf runs
            // once this start's work is done.
            new Thread() {
                @Override
                public void run() {
                    updateWeather(widgetId);
                    stopSelf();
                }
            }.start();
        }
    }

    private void updateWeather(int widgetId) {
        Persistence persistence = Persistence.getInstance(this);
        String city = persistence.getCityNameValue(widgetId);
        String web = persistence.IsUpdateAutoWebsiteValue(widgetId);
        // Any source other than yahu, null included, means Google.
        boolean yahoo = "yahu".equals(web);
        WidgetEntity entity = null;
        try {
            String name = TransCityName.cityName2EnglishName(city);
            // Google takes the English city name itself, while Yahoo takes a code from the table;
            // a city with no name or no code skips the fetch and ends in the toast.
            String code = yahoo && name != null ? TransCityName.sCityTableYAHOO.get(name) : name;
            if (code != null) {
                entity = yahoo ? parseYahoo(fetch(YAHOO + code + "&u=c"))
                        : parseGoogle(fetch(GOOGLE + code + "&hl=zh-cn"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (entity == null) {
            // This runs on the worker thread, so the toast is posted to the main looper to be
            // shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(ForcastService.this,
                            R.string.widget_weatherforcast_failed_getweather, Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;
        }
        new DatabaseHelper(this).saveWidgetEntity(widgetId, entity);
        persistence.setWeatherCityNameValue(city, widgetId);
        persistence.setWeatherWebsiteValue(web, widgetId);
        // Yahoo's condition text goes through ForcastUtil.weather to a string resource; Google's,
        // asked for in zh-cn, is kept as given.
        persistence.setWeatherCondition(yahoo ? getString(ForcastUtil.weather(entity.getCondition()))
                : entity.getCondition(), widgetId);
        // Appends the degree sign, e.g. temp 21 is shown as 21°.
        persistence.setWeatherTempreture(entity.getTempC() + "\u00B0", widgetId);
        // Yahoo's picture is chosen from the condition text and Google's from the icon value, each
        // by whether it is daytime now.
        persistence.setCurrentWeatherPicValue(yahoo
                ? ForcastUtil.getYahoForecastImage(entity.getCondition(), ForcastUtil.isDaytime())
                : ForcastUtil.getForecastImage(entity.getIcon(), ForcastUtil.isDaytime()), widgetId);

        // The widget id travels as the intent type, as WidgetBuilder does for its intents.
        Intent redraw = new Intent(this, WeatherUpdateTimeService.class);
        redraw.setType(String.valueOf(widgetId));
        startService(redraw);
    }

    private static Element fetch(String address) throws Exception {
        InputStream in = Utils.openConnection(address).getInputStream();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getElementsByTagNameNS, which here finds elements by local name under any
        // namespace or none.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        in.close();
        return root;
    }

    /**
     * Google's answer; an unknown city has no current_conditions.
     */
    private static WidgetEntity parseGoogle(Element root) {
        // A missing current_conditions gives null, which updateWeather treats as a failure.
        Element current = first(root, "current_conditions");
        if (current == null) {
            return null;
        }
        WidgetEntity entity = new WidgetEntity();
        entity.setCity(data(root, "city"));
        entity.setCondition(data(current, "condition"));
        entity.setHumidity(data(current, "humidity"));
        entity.setWindCondition(data(current, "wind_condition"));
        entity.setTempC(data(current, "temp_c"));
        entity.setIcon(data(current, "icon"));
        // Forecast days are added in document order, which becomes their stored position.
        NodeList days = root.getElementsByTagNameNS("*", "forecast_conditions");
        for (int i = 0; i < days.getLength(); i++) {
            Element day = (Element) days.item(i);
            entity.getDetails().add(forcast(data(day, "day_of_week"), data(day, "low"),
                    data(day, "high"), data(day, "icon"), data(day, "condition")));
        }
        return entity;
    }

    /**
     * Yahoo's RSS; an unknown code has no yweather elements.
     */
    private static WidgetEntity parseYahoo(Element root) {
        // first matches local names in any namespace, so this is the first element named condition
        // anywhere in the feed.
        Element condition = first(root, "condition");
        if (condition == null) {
            return null;
        }
        WidgetEntity entity = new WidgetEntity();
        // location, atmosphere, wind and units are expected once condition exists; if one is
        // missing, first returns null and the NullPointerException is caught in updateWeather.
        entity.setCity(first(root, "location").getAttribute("city"));
        entity.setCondition(condition.getAttribute("text"));
        entity.setHumidity(first(root, "atmosphere").getAttribute("humidity") + "%");
        // E.g. a speed of 10 and a units speed of km/h give 10 km/h.
        entity.setWindCondition(first(root, "wind").getAttribute("speed") + " "
                + first(root, "units").getAttribute("speed"));
        entity.setTempC(condition.getAttribute("temp"));
        // The condition code is kept as icon, and each day's code likewise.
        entity.setIcon(condition.getAttribute("code"));
        NodeList days = root.getElementsByTagNameNS("*", "forecast");
        for (int i = 0; i < days.getLength(); i++) {
            Element day = (Element) days.item(i);
            entity.getDetails().add(forcast(day.getAttribute("day"), day.getAttribute("low"),
                    day.getAttribute("high"), day.getAttribute("code"), day.getAttribute("text")));
        }
        return entity;
    }

    private static ForcastEntity forcast(String dayOfWeek, String low, String hight, String icon,
            String condition) {
        ForcastEntity forcast = new ForcastEntity();
        forcast.setDayOfWeek(dayOfWeek);
        forcast.setLow(low);
        forcast.setHight(hight);
        forcast.setIcon(icon);
        forcast.setCondition(condition);
        return forcast;
    }

    /**
     * Null when no element of that local name exists, since item(0) of an empty NodeList is null.
     */
    private static Element first(Element parent, String name) {
        return (Element) parent.getElementsByTagNameNS("*", name).item(0);
    }

    /**
     * Throws NullPointerException when the element is missing; a missing data attribute gives an
     * empty string.
     */
    private static String data(Element parent, String name) {
        return first(parent, name).getAttribute("data");
    }
}
