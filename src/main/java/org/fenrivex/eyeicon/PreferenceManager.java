/*
 * Stores one integer counter under the key num in a private preferences file, with helpers to set,
 * increment and read it.
 */
package org.fenrivex.eyeicon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系统配置，封装 SharedPreferences
 */
public class PreferenceManager {

	public static final String KEY_FILE = "org.fenrivex.eyeicon.PREFERENCE_FILE_KEY";
	public static  final String KEY = "num";
	public static int recoNum;
	public static void setNum(Context context, int num){
		 SharedPreferences sharedPref = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(KEY, num);
		// commit writes synchronously before it returns.
		editor.commit();
	}
	
	public static void addNum(Context context){
		 SharedPreferences sharedPref = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
		 // A missing value reads as 0, so the first addNum stores 1; a stored 4 becomes 5.
		 int num= sharedPref.getInt(KEY, 0);
		 num ++;
		 SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(KEY, num);
		editor.commit();
	}
	
	public static int getNum(Context context){
		SharedPreferences sharedPref = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
		return sharedPref.getInt(KEY, 0);
	}
}
