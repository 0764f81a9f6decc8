package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class AppUtil {
    /** The last toast shown, so that cancelToast can close it. */
    public static Toast toast = null;

    public static void showToast(Context context, String text) {
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /** Closes the toast that showToast showed last. */
    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /** Starts cls with the bundle's extras. */
    public static void startActivity(Activity activity, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Logs the first len bytes, in hex when hex is set, else in decimal. */
    public static void logBytes(String tag, boolean hex, byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < data.length; i++) {
            sb.append(hex ? String.format("%02X", data[i] & 0xFF) : String.valueOf(data[i] & 0xFF)).append(' ');
        }
        Log.d(tag, sb.toString());
    }

    /** The connected Wi-Fi network's name without quotes; "" when there is none. */
    public static String getWifiSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /** Gives the view a rounded background: fill colour, stroke width and colour, corner radius. */
    public static void setRoundBackground(int color, int strokeWidth, int strokeColor, float radius, View view) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setStroke(strokeWidth, strokeColor);
        bg.setCornerRadius(radius);
        view.setBackground(bg);
    }
}
