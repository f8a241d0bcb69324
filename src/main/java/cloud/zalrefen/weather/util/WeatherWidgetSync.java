/*
 * Starts the activity named by the intent's "packageName" and "className" extras, then closes
 * itself. When that launch throws, it shows a dialog in its place. Choosing the positive button
 * sends what 2 to the handler field, which calls startDownLoad, and that method runs an UpdateSoft
 * download for the stored package. Choosing the negative button, or cancelling, just finishes.
 */
package cloud.zalrefen.weather.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import cloud.zalrefen.weather.R;

public class WeatherWidgetSync extends Activity{
	/**
	 * Stored as a field because the handler reads it after onCreate ends. The class name is needed
	 * only once, so it stays local.
	 */
	private String packageName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle localBundle = getIntent().getExtras();
		packageName = localBundle.getString("packageName");
		String className = localBundle.getString("className");
		
		// The extras are cleared only after both strings have been read out. Reordering these
		// lines would leave packageName and className null.
		localBundle.clear();	
		try
		{
			// The intent names its component directly. A target that is not installed makes
			// startActivity throw ActivityNotFoundException, and control goes to the dialog
			// branch.
			Intent intent = new Intent();
			intent.setClassName(packageName, className);
			startActivity(intent);
			// Reached only when the start succeeds, so the dialog never shows in that case.
			finish();
		}
		catch(Exception e)
		{
			AlertDialog alert = createDialog(
					R.string.widget_weatherforcast_msg_install_soft, 
					R.string.widget_weatherforcast_msg_ok,
					R.string.widget_weatherforcast_msg_no);
			
			LinearLayout lymain = new LinearLayout(this);
			TextView txt = new TextView(this);
			txt.setText(R.string.widget_weatherforcast_msg_update_soft);   
			lymain.addView(txt);
			
			alert.setView(lymain);
			alert.show();
			alert.setCancelable(true);
			// The back key cancels the dialog, and this message, with what 1, reaches a separate
			// handler whose only action is finish().
			alert.setCancelMessage(Message.obtain(new Handler()
			{
				public void handleMessage(Message msg) 
				{
						finish();
					super.handleMessage(msg);
				}
			}, 1));
		}
	}
	
	private AlertDialog createDialog(int titleId, int btnOkLabel, int btnNoLabel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setPositiveButton(btnOkLabel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				if(dialog != null)
				{
					// The click goes through the handler with what 2, so the download begins on a
					// later loop pass instead of inside the click callback.
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
					dialog.dismiss();
				}
			}
		})
		.setNegativeButton(btnNoLabel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				if(dialog != null)
				{
					dialog.dismiss();
					finish();
				}
			}
		});
		return builder.create();
	}
	
	
	private void startDownLoad(String packageName)
	{
		UpdateSoft updateSoft = new UpdateSoft(this, R.string.widget_weatherforcast_msg_update_soft,
				R.string.widget_weatherforcast_msg_ok, R.string.widget_weatherforcast_msg_update_soft_later,
				R.string.widget_weatherforcast_msg_no_storage, packageName, handler);
		updateSoft.startDownLoad();
	}
	
	/**
	 * UpdateSoft also receives this handler. It finishes the activity on what 1, starts the
	 * download on what 2, and ignores other codes.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 1:
				finish();
				break;
			case 2:
				startDownLoad(packageName);
				break;
			default:
				break;
			}
		}
	};
}
