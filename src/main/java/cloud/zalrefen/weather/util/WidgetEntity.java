/*
 * Carries one widget's current weather and its forecast days between ForcastService's parsers and
 * DatabaseHelper, with every value kept as a string in the form the source sent it.
 */
package cloud.zalrefen.weather.util;

import java.util.ArrayList;

/**
 * A widget's current weather, with its coming days in order.
 */
public class WidgetEntity {

    private String city;
    private String condition;
    private String humidity;
    private String windCondition;
    /**
     * The bare number; ForcastService adds the degree sign when storing it for display.
     */
    private String tempC;
    /**
     * Google's icon value or Yahoo's condition code.
     */
    private String icon;
    /**
     * Created with the entity and never replaced, so it is never null.
     */
    private ArrayList<ForcastEntity> details = new ArrayList<ForcastEntity>();

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getWindCondition() {
        return windCondition;
    }

    public void setWindCondition(String windCondition) {
        this.windCondition = windCondition;
    }

    public String getTempC() {
        return tempC;
    }

    public void setTempC(String tempC) {
        this.tempC = tempC;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Returns the live list: the parsers and queryWidgetEntity add days to it directly, and its
     * order is the forecast order.
     */
    public ArrayList<ForcastEntity> getDetails() {
        return details;
    }
}
