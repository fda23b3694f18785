/*
 * Light modes for scanning; readPref does not read the given preferences and always yields OFF
 * through parse.
 */
package com.zxing.camera;

import android.content.SharedPreferences;

public enum FrontLightMode {
  ON,
  AUTO,
  OFF;
  
  private static FrontLightMode parse(String modeString) {
    return modeString == null ? OFF : valueOf(modeString);
  }  
  
  public static FrontLightMode readPref(SharedPreferences sharedPrefs) {
    return parse("OFF");
  }

}
