package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file. The default's class (get) or the value's
 * class (put) picks the stored type; anything else is kept as a string.
 */
public class Prefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app4drc", Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object def) {
        SharedPreferences p = prefs(context);
        if (def instanceof Integer) return p.getInt(key, (Integer) def);
        if (def instanceof Float) return p.getFloat(key, (Float) def);
        if (def instanceof Boolean) return p.getBoolean(key, (Boolean) def);
        if (def instanceof Long) return p.getLong(key, (Long) def);
        return p.getString(key, def == null ? null : def.toString());
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor e = prefs(context).edit();
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else e.putString(key, value == null ? null : value.toString());
        e.apply();
    }
}
