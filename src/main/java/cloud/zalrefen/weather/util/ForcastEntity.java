/*
 * Holds one forecast day as five strings. ForcastService's parsers and DatabaseHelper's query fill
 * it, and saveWidgetEntity writes it back column by column.
 */
package cloud.zalrefen.weather.util;

/**
 * One coming day of a widget's forecast, as the weather service gave it.
 */
public class ForcastEntity {

    private String dayOfWeek;
    /**
     * low and hight are kept as the text the service sent, not as parsed numbers.
     */
    private String low;
    private String hight;
    /**
     * Google's icon value or Yahoo's condition code, depending on the source.
     */
    private String icon;
    private String condition;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getLow() {
        return low;
    }

    public void setLow(String low) {
        this.low = low;
    }

    public String getHight() {
        return hight;
    }

    public void setHight(String hight) {
        this.hight = hight;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
