/*
 * Static typed wrappers around one SharedPreferences file holding user settings. Each setter opens
 * an editor, writes one key and calls apply, which writes to disk in the background. DateTime
 * values and string arrays are stored as strings and parsed back on read; a missing key returns
 * the given default.
 */
package com.jaltanor.appyou.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jaltanor.appyou.base.C;

import java.util.regex.Pattern;

public class AppSettings {
    /**
     * Evaluated when the class is first used, so C must be able to supply preferences by then.
     */
    public static SharedPreferences sharedPreferences = C.getSharedPreferences("com.jaltanor.appyou.usersettings");
    public static void clear(String key){
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.remove(key);
        prefEditor.apply();
    }
    public static void set(String key, int value) {
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putInt(key, value);
        prefEditor.apply();
    }

    public static int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public static void set(String key, boolean value) {
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean(key, value);
        prefEditor.apply();
    }

    public static boolean getBool(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void set(String key, DateTime value) {
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putString(key, value.toString(DateTime.FORMAT.MYSQL_DATE_TIME));
        prefEditor.apply();
    }

    public static DateTime getDateTime(String key, DateTime defValue) {
        String date = sharedPreferences.getString(key, null);
        // defValue is dereferenced whenever a stored value exists, so it must not be null in that
        // case.
        return (date == null) ? defValue : new DateTime(date, DateTime.FORMAT.MYSQL_DATE_TIME, defValue.getDate());
    }

    public static void set(String key, String value) {
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putString(key, value);
        prefEditor.apply();
    }

    public static String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public static void set(String key, String[] values) {
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // Elements are joined with a fixed separator; an element containing that separator comes
        // back split into several.
        prefEditor.putString(key, TextUtils.join("(|*--*|)", values));
        prefEditor.apply();
    }

    public static String[] getStringArray(String key, String[] defValues) {
        String str = sharedPreferences.getString(key, null);
        // An empty array is stored as "", which reads back as an array holding one empty string,
        // and split drops trailing empty elements.
        return (str == null) ? defValues : str.split(Pattern.quote("(|*--*|)"));
    }
}
