/*
 * Shows a detail screen for one weather widget. onCreate reads the widget id from the launching
 * intent's type, then loads the stored WidgetEntity and the data source name passed as an extra.
 * It fills the current-condition views and lists the entity's forecast days through the inner
 * adapter. The source name decides both the icon mapping and the text: "guge" uses the icon code
 * and the city saved in Persistence, while any other source maps the condition text and uses the
 * entity's own city. updateAnimation runs after the views are filled and adds rain or cloud
 * overlays, depending on which drawable the main icon received.
 */
package cloud.zalrefen.weather;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cloud.zalrefen.weather.util.ForcastEntity;
import cloud.zalrefen.weather.util.ForcastUtil;
import cloud.zalrefen.weather.util.WidgetEntity;

import java.util.ArrayList;

/**
 * description: 
 * This is the activity for listing future forecast to the users.
 */
public class ForecastFuture extends ListActivity {
	
	/**
	 * Widget id as a string, taken from the intent's MIME type rather than from an extra.
	 */
	private String appWidgetId;
	private String webName;
	/**
	 * Parsed form of appWidgetId; if parsing fails it stays 0, and both the extra key ("web0") and
	 * the database lookup then use 0.
	 */
	private int widgetId;
	
	// view elements
	private ImageView forecastIcon;
	private TextView cityTextView;
	private TextView conditionTextView;
	private TextView humidityTextView;
	private TextView windTextView;
	private TextView tempcTextView;
	/**
	 * Drawable resource id shown in forecastIcon; updateAnimation compares it against the rain and
	 * cloudy drawables.
	 */
	private int pic_icon;
	private ListAdapter listAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_weatherforecast_detail);
		// init the widget elements
		initViews();
		Intent intent = getIntent();
		// The widget id travels as the intent type, so it must be parsed before the "web"+id extra
		// key is built below.
		appWidgetId = intent.getType();
		try {
			widgetId = Integer.parseInt(appWidgetId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Data source name stored under a per-widget key, e.g. "web12" for widget 12; the
		// comparisons with "guge" below pick the icon mapping and the city source.
		webName = intent.getStringExtra("web" + widgetId);
		DatabaseHelper database = new DatabaseHelper(this);
		
		// load the forecast entity
		WidgetEntity entity = database.queryWidgetEntity(widgetId);
		
		if (entity != null) {
			// "guge" entities carry an icon code, so the image comes from getForecastImage; other
			// sources map the condition text through getYahoForecastImage.
			if (webName.equals("guge")) {
				// set the corresponding weather image 
				forecastIcon.setImageResource(ForcastUtil.getForecastImage(entity.getIcon(), ForcastUtil.isDaytime()));
				// pic_icon must hold the same resource that was set on the view, because
				// updateAnimation picks its overlay by comparing it with drawable ids.
				pic_icon = ForcastUtil.getForecastImage(entity.getIcon(), ForcastUtil.isDaytime());
			} else {
				forecastIcon.setImageResource(ForcastUtil.getYahoForecastImage(entity.getCondition(), ForcastUtil.isDaytime()));
				pic_icon = ForcastUtil.getYahoForecastImage(entity.getCondition(), ForcastUtil.isDaytime());
			}
			// set the corresponding weather condition information 
			if (webName.equals("guge")) {
				// For "guge" the city shown is the one saved in Persistence for this widget, not
				// the entity's city field.
				Persistence persistence = Persistence.getInstance(this);
				String city = persistence.getWeatherCityNameValue(widgetId);
				cityTextView.setText(city);
			} else {
				cityTextView.setText(entity.getCity());
			}
			conditionTextView.setText(entity.getCondition());
			humidityTextView.setText(entity.getHumidity());
			windTextView.setText(entity.getWindCondition());
			// A degree sign is appended to the temperature, e.g. "23" becomes "23°".
			tempcTextView.setText(entity.getTempC() + "\u00B0");
			// Runs after the icon is set, so the overlay matches the image that is already shown.
			updateAnimation(pic_icon);
		}
		try {
			// The adapter is attached only when there is at least one forecast day; an empty list
			// leaves the ListActivity without an adapter.
			if (entity.getDetails().size() > 0) {
				listAdapter = new ForecastAdapter(this, entity.getDetails());
				this.setListAdapter(listAdapter);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the rotate animation on the main icon. For the two rain drawables it adds eight
	 * animated rain strips and three raindrops; for the cloudy drawable it adds two moving cloud
	 * copies. Any other icon gets only the rotation. Each call adds new child views to
	 * imagesLayout, so a second call would add a second set on top of the first.
	 */
	private void updateAnimation(int icon) {
		Animation curIconAnim = AnimationUtils.loadAnimation(this,
				R.anim.rotatecurrentweather);
		forecastIcon.setAnimation(curIconAnim);
		if (icon == R.drawable.widget_weatherforcast_rain
				|| icon == R.drawable.widget_weatherforcast_lightrain) {
			// imagesLayout must be an AbsoluteLayout in widget_weatherforecast_detail, or this
			// cast throws.
			AbsoluteLayout absLayout = (AbsoluteLayout) findViewById(R.id.imagesLayout);

			ImageView rain01 = new ImageView(this);
			ImageView rain02 = new ImageView(this);
			ImageView rain03 = new ImageView(this);
			ImageView rain04 = new ImageView(this);
			ImageView rain05 = new ImageView(this);
			ImageView rain06 = new ImageView(this);
			ImageView rain07 = new ImageView(this);
			ImageView rain08 = new ImageView(this);

			ImageView drop01 = new ImageView(this);
			ImageView drop02 = new ImageView(this);
			ImageView drop03 = new ImageView(this);

			rain01.setAdjustViewBounds(true);
			rain02.setAdjustViewBounds(true);
			rain03.setAdjustViewBounds(true);
			rain04.setAdjustViewBounds(true);
			rain05.setAdjustViewBounds(true);
			rain06.setAdjustViewBounds(true);
			rain07.setAdjustViewBounds(true);
			rain08.setAdjustViewBounds(true);

			drop01.setAdjustViewBounds(true);
			drop02.setAdjustViewBounds(true);
			drop03.setAdjustViewBounds(true);

			rain01.setImageResource(R.drawable.rain1);
			rain02.setImageResource(R.drawable.rain1);
			rain03.setImageResource(R.drawable.rain2);
			rain04.setImageResource(R.drawable.rain3);
			rain05.setImageResource(R.drawable.rain2);
			rain06.setImageResource(R.drawable.rain2);
			rain07.setImageResource(R.drawable.rain3);
			rain08.setImageResource(R.drawable.rain2);
			drop01.setImageResource(R.drawable.layer_drop1);
			drop02.setImageResource(R.drawable.layer_drop5);
			drop03.setImageResource(R.drawable.layer_drop7);

			// 設定一開始雨滴位置 (width, height, x, y)
			AbsoluteLayout.LayoutParams lp01 = new AbsoluteLayout.LayoutParams(
					18, 30, 100, 150);
			AbsoluteLayout.LayoutParams lp02 = new AbsoluteLayout.LayoutParams(
					16, 33, 150, 140);
			AbsoluteLayout.LayoutParams lp03 = new AbsoluteLayout.LayoutParams(
					19, 30, 200, 150);

			// Each strip loads its own animation resource, translaterain01 through
			// translaterain08.
			Animation rain01Anim = AnimationUtils.loadAnimation(this,
					R.anim.translaterain01);
			Animation rain02Anim = AnimationUtils.loadAnimation(this,
					R.anim.translaterain02);
			Animation rain03Anim = AnimationUtils.loadAnimation(this,
					R.anim.translaterain03);
			Animation rain04Anim = AnimationUtils.loadAnimation(this,
					R.anim.translaterain04);
			Animation rain05Anim = AnimationUtils.loadAnimation(this,
					R.anim.translaterain05);
			Animation rain06Anim = AnimationUtils.loadAnimation(this,
					R.anim.translaterain06);
			Animation rain07Anim = AnimationUtils.loadAnimation(this,
					R.anim.translaterain07);
			Animation rain08Anim = AnimationUtils.loadAnimation(this,
					R.anim.translaterain08);

			rain01.setAnimation(rain01Anim);
			rain02.setAnimation(rain02Anim);
			rain03.setAnimation(rain03Anim);
			rain04.setAnimation(rain04Anim);
			rain05.setAnimation(rain05Anim);
			rain06.setAnimation(rain06Anim);
			rain07.setAnimation(rain07Anim);
			rain08.setAnimation(rain08Anim);

			// The rain strips are added before the drops, so the drops are drawn above them.
			absLayout.addView(rain01);
			absLayout.addView(rain02);
			absLayout.addView(rain03);
			absLayout.addView(rain04);
			absLayout.addView(rain05);
			absLayout.addView(rain06);
			absLayout.addView(rain07);
			absLayout.addView(rain08);

			// Only the three drops get an explicit size and position; the eight strips are added
			// with the layout's default params.
			absLayout.addView(drop01, lp01);
			absLayout.addView(drop02, lp02);
			absLayout.addView(drop03, lp03);
		} else if (icon == R.drawable.widget_weatherforcast_cloudy) {
			AbsoluteLayout absLayout = (AbsoluteLayout) findViewById(R.id.imagesLayout);

			ImageView cloud01 = new ImageView(this);
			ImageView cloud02 = new ImageView(this);

			cloud01.setAdjustViewBounds(true);
			cloud02.setAdjustViewBounds(true);

			// Both cloud overlays reuse the main icon drawable itself.
			cloud01.setImageResource(icon);
			cloud02.setImageResource(icon);
			// 自訂義一定要記得寫長寬

			cloud01.setMaxHeight(100);
			cloud01.setMinimumHeight(100);
			cloud01.setMaxWidth(100);
			cloud01.setMinimumWidth(100);

			cloud02.setMaxHeight(100);
			cloud02.setMinimumHeight(100);
			cloud02.setMaxWidth(100);
			cloud02.setMinimumWidth(100);

			Animation leftAnim = AnimationUtils.loadAnimation(this,
					R.anim.translatecloudleft);
			Animation rightAnim = AnimationUtils.loadAnimation(this,
					R.anim.translatecloudright);

			// One copy gets the left animation and the other gets the right one.
			cloud01.setAnimation(leftAnim);
			cloud02.setAnimation(rightAnim);

			absLayout.addView(cloud01);
			absLayout.addView(cloud02);
		}
		
	}
	
	/**
	 * Caches the current-condition views from the content layout. setContentView must already have
	 * run, or findViewById finds nothing and these fields stay null.
	 */
	private void initViews() {
		forecastIcon = (ImageView) findViewById(R.id.dForecastImage);
		cityTextView = (TextView) findViewById(R.id.dCityText);
		conditionTextView = (TextView) findViewById(R.id.dConditionText);
		humidityTextView = (TextView) findViewById(R.id.dHumidityText);
		windTextView = (TextView) findViewById(R.id.dWindText);
		tempcTextView = (TextView) findViewById(R.id.dTempCText);
	}
	
	/**
	 * Adapter over the forecast day list, with one row per ForcastEntity. It reads webName from
	 * the enclosing activity, so the rows use the same icon and text mapping as the header.
	 */
	private class ForecastAdapter extends BaseAdapter{
		
		/**
		 * Holder of the row that getView is currently filling.
		 */
		private ViewHolder holder;
		private LayoutInflater inflater;
		private ForcastEntity forcastEntity;
		private ArrayList<ForcastEntity> mList;
			
		public  ForecastAdapter(Context context ,ArrayList<ForcastEntity> details){
			mList = details;
			inflater = LayoutInflater.from(context);
		}
		

		public int getCount() {
			return mList.size();
		}
		public Object getItem(int position) {
			return mList.get(position);
		}
		 // 取得Item的ID
		public long getItemId(int position) {
			// The position also serves as the item id, because the entries carry no ids of their
			// own.
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// 如果有快取的 View 就直接取出來用喇
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				// 沒有的話就給他重新 inflate 一個
				convertView = inflater.inflate(
						R.layout.widget_weatherforecast_detailitems, null);
				// 用一個 holder class 來代表這個 view ，
				// 然後將要綁定的元件關聯在這個 holder 上，這樣就不用每次都
				// 再去搜尋元件了
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.dDetailImage);
				holder.icon.requestFocus();
	            holder.icon.setFocusableInTouchMode(true);
				holder.day = (TextView) convertView.findViewById(R.id.ddDayText);
				holder.condition = (TextView) convertView.findViewById(R.id.ddConditionText);
				holder.temp = (TextView) convertView.findViewById(R.id.ddTempCText);
                // 將 holder 存在這個 View 上
                convertView.setTag(holder);
			}
            forcastEntity = mList.get(position);
            
            // The header's source split again: "guge" rows show the raw condition and day text,
            // while other sources get a simplified condition from ForcastUtil.weather and a day
            // name from ForcastUtil.getDayofWeek.
            if (webName.equals("guge")) {
            	holder.icon.setImageResource(ForcastUtil.getForecastImage(forcastEntity.getIcon(), ForcastUtil.isDaytime()));
            	holder.condition.setText(forcastEntity.getCondition()); 
    			holder.day.setText(forcastEntity.getDayOfWeek());
    		} else {
    			holder.icon.setImageResource(ForcastUtil.getYahoForecastImage(forcastEntity.getCondition(), ForcastUtil.isDaytime()));
    			// 歸類condition 告訴使用者更簡單易懂的天氣狀況
    			holder.condition.setText(ForcastUtil.weather(forcastEntity.getCondition())); 
    			holder.day.setText(ForcastUtil.getDayofWeek(ForecastFuture.this, forcastEntity.getDayOfWeek()));
    		}
            
            // Shows the low and then the high, e.g. low 12 and high 20 become "12°/20°".
            holder.temp.setText(forcastEntity.getLow() + "\u00B0/"
            		+ forcastEntity.getHight() + "\u00B0");
			return convertView;
		}
		
		/**
		 * Views of one row, stored as the row's tag so that recycled rows skip the findViewById
		 * lookups.
		 */
		public class ViewHolder{
			ImageView icon;
		  	TextView day;
		  	TextView condition;
		  	TextView temp;
		  }
		
	}

}
