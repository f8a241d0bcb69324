/*
 * Static helpers that store and read single string, int and boolean values in the app's default
 * SharedPreferences, fetched from the Context on every call. Each put opens an editor, writes one
 * key and commits before returning; each get returns the supplied default when the key is missing.
 * Reading a key under a different type than it was written with makes the get throw
 * ClassCastException.
 */
package cloud.zalrefen.weather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceAdapter {

	public static void putString(Context context,String tag,String str){
		SharedPreferences mPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putString(tag, str);
		// commit() blocks until the write finishes and returns a success flag, which is ignored
		// here.
		editor.commit();
	}
	
	public static String getString(Context context,String tag,String dftStr){
		SharedPreferences mPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		return  mPrefs.getString(tag, dftStr);
		
	}
	
	public static void putInt(Context context,String tag,int values){	
		SharedPreferences mPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putInt(tag, values);
		editor.commit();
	}
	
	public static int getInt(Context context,String tag,int dftValues){
		SharedPreferences mPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		return mPrefs.getInt(tag, dftValues);
	}
	
	public static void putBoolean(Context context,String tag,boolean values){
		SharedPreferences mPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putBoolean(tag, values);
		editor.commit();
	}
	
	public static boolean getBoolean(Context context,String tag,boolean dftValue){
		SharedPreferences mPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		return mPrefs.getBoolean(tag, dftValue);
	}
}
