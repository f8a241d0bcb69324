/*
 * Lets the user pick a city for one widget, either by tapping a name in a grid of built-in city
 * strings or by typing a name and pressing the button. The widget id arrives as the launching
 * intent's type string and is parsed in onCreate, so each later save is keyed to it. Both
 * listeners store the chosen name through Persistence.setCityNameValue, then start
 * SettingWeatherActivity and finish this screen. onSaveInstanceState writes the field city under
 * "city", and onCreate puts a restored value back into the text field.
 */
package cloud.zalrefen.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCity extends Activity {

    private Button mButton;

    private String city;

    /**
     * String resource ids for the grid, in display order; fillMap turns each one into one cell, so
     * adding an id here adds a city.
     */
    private final int texts[] = { R.string.widget_weatherforcast_city_of_beijing,
            R.string.widget_weatherforcast_city_of_chengdu,
            R.string.widget_weatherforcast_city_of_chongqing,
            R.string.widget_weatherforcast_city_of_dalian,
            R.string.widget_weatherforcast_city_of_fuzhou,
            R.string.widget_weatherforcast_city_of_guangzhou,
            R.string.widget_weatherforcast_city_of_guilin,
            R.string.widget_weatherforcast_city_of_haerbing,
            R.string.widget_weatherforcast_city_of_huizhou,
            R.string.widget_weatherforcast_city_of_jiuquan,
            R.string.widget_weatherforcast_city_of_kaifeng,
            R.string.widget_weatherforcast_city_of_nanjing,
            R.string.widget_weatherforcast_city_of_qingdao,
            R.string.widget_weatherforcast_city_of_shanghai,
            R.string.widget_weatherforcast_city_of_shenyang,
            R.string.widget_weatherforcast_city_of_shenzhen,
            R.string.widget_weatherforcast_city_of_suzhou,
            R.string.widget_weatherforcast_city_of_wuhan,
            R.string.widget_weatherforcast_city_of_wuxi,
            R.string.widget_weatherforcast_city_of_xiamen,
            R.string.widget_weatherforcast_city_of_xian };

    private GridView mGridView;

    private EditText editText;

    private int widgetId;

    /**
     * Refers to this activity; both listeners pass it to Persistence.getInstance.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_weatherforcast_settingcity);
        
        // Requires the launching intent's type to hold the numeric widget id; parseInt throws on a
        // missing or non-numeric type, and nothing here catches it.
        widgetId = Integer.parseInt(getIntent().getType());

        editText = (EditText) findViewById(R.id.addcity_edittext);
        mGridView = (GridView) findViewById(R.id.girdview);

        mButton = (Button) findViewById(R.id.search_button);
        mButton.setText(R.string.widget_weatherforcast_btnsave);
        mButton.setOnClickListener(new ButtonListener());

        // Each map from fillMap binds its "cityname01" value to the text view girdview_textview01
        // in one grid item layout; the key must match the one fillMap uses.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, fillMap(),
                R.layout.widget_weatherforcast_girdviewitem, new String[] { "cityname01" },
                new int[] { R.id.girdview_textview01 });
        mGridView.setAdapter(simpleAdapter);

        mGridView.setOnItemClickListener(new ItemClickListener());

        // Only a recreated activity has a bundle; a fresh start leaves the text field empty.
        if (savedInstanceState != null) {
            city = savedInstanceState.getString("city");
            editText.setText(city);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("city", city);
    }

    /**
     * Builds one single-key map per entry of texts, resolving each resource id to its string, so
     * list position equals array index; the 21 ids give 21 cells.
     */
    public List<Map<String, Object>> fillMap() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        int length = texts.length;
        for (int i = 0; i < length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("cityname01", getResources().getString(texts[i]));
            list.add(map);
        }
        return list;
    }

    /**
     * Saves the typed name only when the field is non-empty; an empty field just shows a toast and
     * keeps this screen open.
     */
    class ButtonListener implements View.OnClickListener {

        public void onClick(View v) {
            if (editText.getText().toString().equals("")) {
                Toast.makeText(SelectCity.this, "请输入城市", Toast.LENGTH_SHORT).show();
            } else {
                String cityName = editText.getText().toString();

                // Keyed by the widgetId parsed in onCreate, so the name belongs to that widget
                // only.
                Persistence.getInstance(context).setCityNameValue(cityName, widgetId);

                Intent intent = new Intent();
                intent.setClass(SelectCity.this, SettingWeatherActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so back navigation from the next screen does not
                // return here.
                SelectCity.this.finish();
            }
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter returns the map built by fillMap; its "cityname01" value is a String, so
            // this cast and the get below yield the name.
            HashMap<String, String> obj = (HashMap<String, String>) parent.getItemAtPosition(position);
            String cityName = obj.get("cityname01").toString();

            // Shows the choice in the text field as well, then saves and leaves the same way as
            // the button path.
            editText.setText(cityName);
            Persistence.getInstance(context).setCityNameValue(cityName, widgetId);

            Intent intent = new Intent();
            intent.setClass(SelectCity.this, SettingWeatherActivity.class);
            startActivity(intent);
            SelectCity.this.finish();
        }
    }
}
