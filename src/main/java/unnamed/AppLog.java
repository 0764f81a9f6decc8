/*
 * Formats the message with English locale rules, then logs it at debug level.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

public class AppLog {
    public static void log(String tag, String format, Object... args) {
        Log.d(tag, String.format(Locale.ENGLISH, format, args));
    }
}
