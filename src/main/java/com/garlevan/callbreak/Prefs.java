/*
 * Typed get and put helpers over the single shared-preferences file named by PREFS_NAME, opened in
 * private mode 0. Each put commits synchronously before returning.
 */
package com.garlevan.callbreak;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
  /**
   * This field is public and not final, so reassigning it redirects every read and write here and
   * in AppRater.
   */
  public static String PREFS_NAME = "game_perf";

  public static Integer getInteger(Context context, String key, Integer defaultVal) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    // The Integer default is unboxed for getInt, so passing a null default throws
    // NullPointerException.
    return prefs.getInt(key, defaultVal);
  }

  public static Long getLong(Context context, String key, Long defaultVal) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    // The Long default is unboxed for getLong in the same way.
    return prefs.getLong(key, defaultVal);
  }

  public static String getString(Context context, String key, String defaultVal) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return prefs.getString(key, defaultVal);
  }

  public static void putInteger(Context context, String key, Integer value) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
    editor.putInt(key, value);
    editor.commit();
  }

  public static void putLong(Context context, String key, Long value) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
    editor.putLong(key, value);
    editor.commit();
  }

  public static void putString(Context context, String key, String value) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
    editor.putString(key, value);
    editor.commit();
  }
}
