/*
 * Thin wrapper over the private "MyAppFile" SharedPreferences, the same file AdManager uses for
 * its counter. Setters use apply, so a value is visible in memory at once and reaches disk later.
 */
package prirorex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

  private final SharedPreferences prefs;

    //Constructor
    public PrefsHelper(Context context) {
        prefs = context.getSharedPreferences("MyAppFile", Context.MODE_PRIVATE);
    }

    public void setBoolPref(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key is absent. Callers here pass true for "isServiceOn", so
     * the service counts as on until it is switched off.
     */
    public boolean getBoolPref(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setIntPref(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getIntPref(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }


}
