/*
 * Stores each widget's last fetched weather in SQLite and reads it back. saveWidgetEntity replaces
 * a widget's rows in one transaction, and queryWidgetEntity rebuilds a WidgetEntity with its days
 * sorted by their saved position. The delete methods clear one table at a time for a widget. Every
 * public method opens the database itself and closes it before returning, so callers hold no
 * connection between calls. ForcastService saves here after a successful fetch.
 */
package cloud.zalrefen.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cloud.zalrefen.weather.util.ForcastEntity;
import cloud.zalrefen.weather.util.WidgetEntity;

/**
 * Keeps each widget's last weather: one row in widget_weather, and its coming days in order in
 * forecast, both keyed by the widget id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing databases instead
     * of onCreate.
     */
    private static final String DATABASE_NAME = "weatherforecast.db";
    private static final int DATABASE_VERSION = 1;
    private static final String WIDGET_TABLE = "widget_weather";
    private static final String FORECAST_TABLE = "forecast";
    /**
     * Shared selection for both tables; its single ? is bound to the widget id as a string.
     */
    private static final String WHERE_WIDGET = "widget_id = ?";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per widget: widget_id is the primary key, so saveWidgetEntity deletes the old
        // row before inserting.
        db.execSQL("CREATE TABLE " + WIDGET_TABLE + " (widget_id INTEGER PRIMARY KEY, city TEXT,"
                + " condition TEXT, humidity TEXT, wind_condition TEXT, temp_c TEXT, icon TEXT)");
        // No key here, because a widget has several rows; position keeps their order, since the
        // query sorts on it.
        db.execSQL("CREATE TABLE " + FORECAST_TABLE + " (widget_id INTEGER, position INTEGER,"
                + " day_of_week TEXT, low TEXT, hight TEXT, icon TEXT, condition TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces what was stored for this widget by the entity and its days.
     */
    public void saveWidgetEntity(int widgetId, WidgetEntity entity) {
        // Both deletes and every insert share one transaction, so a failure part-way leaves the
        // previous weather in place instead of a mix of old and new rows.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String[] id = { String.valueOf(widgetId) };
            db.delete(WIDGET_TABLE, WHERE_WIDGET, id);
            db.delete(FORECAST_TABLE, WHERE_WIDGET, id);
            ContentValues values = new ContentValues();
            values.put("widget_id", widgetId);
            values.put("city", entity.getCity());
            values.put("condition", entity.getCondition());
            values.put("humidity", entity.getHumidity());
            values.put("wind_condition", entity.getWindCondition());
            values.put("temp_c", entity.getTempC());
            values.put("icon", entity.getIcon());
            db.insert(WIDGET_TABLE, null, values);
            // position is the index in getDetails(), so queryWidgetEntity rebuilds the list in the
            // same order; an entity with no days stores only the widget row.
            for (int i = 0; i < entity.getDetails().size(); i++) {
                ForcastEntity day = entity.getDetails().get(i);
                values = new ContentValues();
                values.put("widget_id", widgetId);
                values.put("position", i);
                values.put("day_of_week", day.getDayOfWeek());
                values.put("low", day.getLow());
                values.put("hight", day.getHight());
                values.put("icon", day.getIcon());
                values.put("condition", day.getCondition());
                db.insert(FORECAST_TABLE, null, values);
            }
            // endTransaction commits only when this line was reached; an exception before it rolls
            // all the changes back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closed in finally, so the connection is released even when the save throws.
            db.close();
        }
    }

    /**
     * Returns the widget's stored weather with its days in order, or null when none is stored.
     */
    public WidgetEntity queryWidgetEntity(int widgetId) {
        SQLiteDatabase db = getReadableDatabase();
        String[] id = { String.valueOf(widgetId) };
        WidgetEntity entity = null;
        Cursor cursor = db.query(WIDGET_TABLE, new String[] { "city", "condition", "humidity",
                "wind_condition", "temp_c", "icon" }, WHERE_WIDGET, id, null, null, null);
        // With no widget row, null is returned and any forecast rows for the id are not read.
        if (cursor.moveToFirst()) {
            entity = new WidgetEntity();
            entity.setCity(cursor.getString(0));
            entity.setCondition(cursor.getString(1));
            entity.setHumidity(cursor.getString(2));
            entity.setWindCondition(cursor.getString(3));
            entity.setTempC(cursor.getString(4));
            entity.setIcon(cursor.getString(5));
            // Sorted by position, restoring the order saveWidgetEntity wrote.
            Cursor days = db.query(FORECAST_TABLE, new String[] { "day_of_week", "low", "hight",
                    "icon", "condition" }, WHERE_WIDGET, id, null, null, "position");
            while (days.moveToNext()) {
                ForcastEntity day = new ForcastEntity();
                day.setDayOfWeek(days.getString(0));
                day.setLow(days.getString(1));
                day.setHight(days.getString(2));
                day.setIcon(days.getString(3));
                day.setCondition(days.getString(4));
                entity.getDetails().add(day);
            }
            days.close();
        }
        cursor.close();
        db.close();
        return entity;
    }

    /**
     * Removes only the widget row; forecast rows stay until deleteForecastEntity is called or the
     * next save replaces them.
     */
    public void deleteWidgetEntity(int widgetId) {
        delete(WIDGET_TABLE, widgetId);
    }

    public void deleteForecastEntity(int widgetId) {
        delete(FORECAST_TABLE, widgetId);
    }

    /**
     * Opens and closes its own connection on each call.
     */
    private void delete(String table, int widgetId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, WHERE_WIDGET, new String[] { String.valueOf(widgetId) });
        db.close();
    }
}
