/*
 * Shows a yes/no dialog asking whether to install an update for the package named in the launching
 * intent's "packageName" extra. Yes posts message 2 to the handler, which passes the package name
 * to UpdateSoft to start the download. No or cancelling finishes the activity. UpdateSoft receives
 * the same handler, where message 1 finishes the activity.
 */
package cloud.zalrefen.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import cloud.zalrefen.weather.util.UpdateSoft;

/**
 * description :
 * In order to upgrade the widget from the others.
 */
public class MessageWidgetUpgrade extends Activity {

	
	private String packageName;

	/** Called when the activity is first created. */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 // The extras must contain "packageName"; the value is copied to the field before the
		 // bundle is cleared.
		 Bundle localBundle = getIntent().getExtras();
		 packageName = localBundle.getString("packageName");
		 localBundle.clear();
		 AlertDialog alert = createDialog(R.string.widget_weatherforcast_msg_install_soft,
				 R.string.widget_weatherforcast_msg_ok, R.string.widget_weatherforcast_msg_no);
		 LinearLayout lymain = new LinearLayout(this);
			
		 TextView txt = new TextView(this);
			
		 txt.setText(R.string.widget_weatherforcast_msg_update_soft);
		 lymain.addView(txt);
			
		 alert.setView(lymain);
		 alert.show();
		 // Cancelling, e.g. with the back key, sends message 1 to the anonymous handler, which
		 // finishes the activity.
		 alert.setCancelable(true);
		 alert.setCancelMessage(Message.obtain(new Handler() { 
				public void handleMessage(Message msg){	
					finish();
					super.handleMessage(msg);
				}
			}, 1));
	}
	 
   	/**
	 * @param titleId
	 * @param positiveId
	 * @param negativeId
	 * description: information to communicate to the user which will offer user actions 
	 */
	private AlertDialog createDialog(int titleId, int positiveId, int negativeId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(positiveId,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (dialog != null) {
							// Routes the download through the handler with code 2, so it starts
							// via startDownLoad after the click returns.
							Message m = new Message();
							m.what = 2;
							handler.sendMessage(m);
							dialog.dismiss();
						}
					}
		}).setNegativeButton(negativeId,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (dialog != null) {
							dialog.dismiss();
							finish();
						}
					}
		});
		
		return builder.create();
				
	}
	private void startDownLoad(String packageName){
		UpdateSoft updateSoft = new UpdateSoft(this, R.string.widget_weatherforcast_msg_update_soft,
				R.string.widget_weatherforcast_msg_ok, R.string.widget_weatherforcast_msg_update_soft_later, R.string.widget_weatherforcast_msg_no_storage,
				packageName, handler);
		updateSoft.startDownLoad();
	}
	
	/**
	 * Message 1 finishes the activity and message 2 starts the download for packageName; other
	 * codes do nothing.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				finish();
				break;
			case 2:
				startDownLoad(packageName);
				break;
			}
			
		};
	};
	
}
