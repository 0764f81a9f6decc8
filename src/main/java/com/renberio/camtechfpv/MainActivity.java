/*
 * Runs the app's start screen. It places the settings, start, privacy and Wi-Fi controls at pixel
 * sizes computed from the display, tracks storage and location permission state, and opens other
 * screens on click. onCreate wires the views and registers this activity as the UavManager
 * listener. It also starts a RefreshThread that writes the current Wi-Fi SSID into the Wi-Fi
 * button about once a second, plus an asset copy thread when copyEnabled is set. onPause and
 * onResume pause and resume that refresh, and onDestroy stops both threads and calls the SDK's
 * nativeDestroy.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.sdk.UAVSDK;
import com.lcfld.app4drc.R;
import com.renberio.camtechfpv.myview.lxPromitView;

import java.io.File;
import java.util.Timer;

import unnamed.AppInit;
import unnamed.AppUtil;
import unnamed.FileUtil;
import unnamed.PermissionCompat;
import unnamed.PermissionUtil;
import unnamed.Prefs;
import unnamed.UavEvent;
import unnamed.UavListener;
import unnamed.UavManager;
import unnamed.ViewUtil;

public class MainActivity extends Activity implements View.OnClickListener, UavManager.Listener {
    /**
     * Loop flag for the asset copy thread; the thread sets it true when it starts and onDestroy
     * clears it.
     */
    public boolean running = true;
    public Thread copyThread = null;
    /**
     * Static and false here; while it is false onCreate starts no copy thread.
     */
    public static boolean copyEnabled = false;

    //静态变量
    public static int screenWidth;
    public static int screenHeight;
    public static final String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Static, so every instance shares one manager; onCreate makes the current activity its
     * listener.
     */
    public static UavManager uavManager = UavManager.getInstance();
    public FrameLayout rootView;
    public FrameLayout backgroundView;
    public FrameLayout wifiLayout = null;
    public TextView startView;
    public TextView calibrateView;
    public TextView settingsView;
    public TextView privacyView;
    public TextView wifiButton = null;
    public ImageView helpView;
    public lxPromitView promptView = null;
    /**
     * Holds requestPermission's codes (1 granted, 0 not granted, -1 asked before with no
     * rationale); -1 is also the value before the first check.
     */
    public int locationPermission = -1;
    public int storagePermission = -1;
    /**
     * Pixel sizes filled in by layoutMainViews; updateButtonTexts and layoutWifiViews read them,
     * so they are 0 until the first layout.
     */
    public float helpSize = 0.0f;
    public float padding = 0.0f;
    public float screenLongSide = 0.0f;
    public float screenShortSide = 0.0f;
    public float buttonHeight = 0.0f;
    public float wifiHeight = 0.0f;
    public float wifiWidth = 0.0f;
    public boolean calibrating = false;      //校准中

    /**
     * Reads a per-permission marker stored under "XXH-" plus the permission name; 0 means
     * requestPermission has never sent a system request for it.
     */
    private int loadXxhValue(String permission) {
        return (int) Prefs.get(this, "XXH-" + permission, 0);
    }

    private void saveXxhValue(String permission, int value) {
        Prefs.put(this, "XXH-" + permission, value);
    }

    public final boolean checkPermission(String permission) {
        return PermissionUtil.checkPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns 1 when granted. Returns 0 when not granted, and a system request is sent only if
     * autoAsk is set. Returns -1 when this permission was requested before and PermissionCompat.shouldShowRationale is false; no
     * request is sent then, so the caller shows its own dialog instead.
     */
    public final int requestPermission(String permission, int requestCode, boolean autoAsk) {
        String names[] = {permission};
        if (PermissionUtil.checkPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (autoAsk) {
                int requestType = loadXxhValue(permission);
                // On the first request the marker is 0, so the request is sent and the marker
                // becomes 1. Later, when no rationale is reported and the marker is 1, -1 is
                // returned without sending anything.
                if (!PermissionCompat.shouldShowRationale(this, permission) && requestType != 0) {
                    return -1;
                }
                if (requestType == 0)
                    saveXxhValue(permission, 1);
                PermissionCompat.requestPermissions(this, names, requestCode);
            }
            return 0;
        }
        return 1;
    }

    /**
     * Computes storagePermission from the API level, stores it and returns it, using
     * requestPermission's codes.
     */
    public int checkStoragePermission(boolean autoAsk) {
        // On API levels above P no runtime request is made and the state is simply 1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)//高于(9)android9
            storagePermission = 1;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) //高于(11  android11)
        {
            storagePermission = Environment.isExternalStorageManager() ? 1 : 0;
            if (storagePermission != 1 && autoAsk) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.rwPermissionRqTip));
                dialog.setNegativeButton(getString(R.string.tip_YesBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        startActivityForResult(intent, 300);
                    }
                });
                dialog.setPositiveButton(getString(R.string.tip_NoBtn), null);
                dialog.create().show();
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Above M and up to P, the runtime request uses code 1, which
            // onRequestPermissionsResult maps back to storagePermission.
            storagePermission = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, autoAsk);
            // -1 means no system dialog appeared, so this dialog's Yes button sends the user to
            // the app's settings page instead.
            if (storagePermission == -1) {    //禁止通知了
                AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.rwPermissionRqTip));
                dialog.setNegativeButton(getString(R.string.tip_YesBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtil.openAppSettings(MainActivity.this);
                    }
                });
                dialog.setPositiveButton(getString(R.string.tip_NoBtn), null);
                dialog.create().show();
            }
        } else
            storagePermission = 1;  //android6 以下
        return storagePermission;
    }

    /**
     * Same flow for fine location with request code 2; the Wi-Fi button opens Wi-Fi settings only
     * when this returns 1.
     */
    public int checkLocationPermission(boolean autoAsk) {
        locationPermission = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2, autoAsk);
        if (locationPermission == -1) {        //禁止通知了
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.lcPermissionRqTip));
            dialog.setNegativeButton(getString(R.string.tip_YesBtn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtil.openAppSettings(MainActivity.this);
                }
            });
            dialog.setPositiveButton(getString(R.string.tip_NoBtn), null);
            dialog.create().show();
        }
        return locationPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first granted entry sets the state to 1 and returns. A denial or empty arrays leave
        // the state unchanged.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { //同意
                switch (requestCode) {
                    case 1:
                        storagePermission = 1;
                        break;
                    case 2:
                        locationPermission = 1;
                        break;
                }
                return;
            }
        }
    }

    /**
     * Both UavManager.Listener callbacks are empty, so events and frames delivered to this screen
     * do nothing.
     */
    @Override
    public void onEvent(UavEvent event, UavEvent.Data data) {
    }

    @Override
    public void onFrame(UavManager.Frame frame) {

    }

    /**
     * The first press, or any press more than 2000 ms after the last stored one, records the time
     * and shows a message. A second press within 2000 ms calls AppUtil.cancelToast and finishes. lastBackPress
     * starts at 0, so the very first press always takes the first branch.
     */
    public final void handleBackPress() {  //双击退出
        if (System.currentTimeMillis() - lastBackPress > 2000) {
            lastBackPress = System.currentTimeMillis();
            AppUtil.showToast(this, getString(R.string.ShowMsg_DClickExit));
        } else {
            AppUtil.cancelToast();
            finish();
        }
    }

    /**
     * Time of the last back press that showed the exit message, in milliseconds since the epoch.
     */
    public long lastBackPress = 0;

    /**
     * Returns true whatever tip is, so every caller's check passes.
     */
    public final boolean canStart(boolean tip) {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 201 shows a prompt about the log file with keep and delete buttons.
        if (requestCode == 201) {
            promptView.show("提示", "日志文件不删除删话，会越来越占用内存，可以在不需要时或者分享成功后删除日志！需要再次记录日志时重新启动APP才会新开始一个记录！", "保留", "删除", -1, new lxPromitView.Callback() {
                @Override
                public void onShow(lxPromitView view, TextView textView) {
                }

                @Override
                public void onResult(lxPromitView view, lxPromitView.Result what) {
                    // Only Ok deletes the file at MyApplication.logFilePath; the "deleted" message
                    // shows even when the delete fails.
                    if (what == lxPromitView.Result.Ok) {
                        FileUtil.deleteFile(MyApplication.logFilePath);
                        AppUtil.showToast(MainActivity.this, "已删除");
                        view.hide();
                    }
                }
            });
        } else if (requestCode == 202) {
            // Code 202 hides the prompt only when the launched screen returned RESULT_OK.
            if (promptView != null) {
                if (resultCode == RESULT_OK)
                    promptView.hide();
            }
        } else if (requestCode == 300) {
            // Code 300 reads isExternalStorageManager again; below API R the state becomes 0.
            storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() ? 1 : 0;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Views with other ids, such as helpView, also use this listener but match no case, so
        // their clicks do nothing.
        switch (view.getId()) {
            case R.id.act_main_calibrate:
                // Set before the isConnected() test, so it becomes true even when not connected.
                calibrating = true;
                if (uavManager.isConnected()) {
                    // The three trim values are reset to 32 only when uavManager.isConnected() returns true.
                    Prefs.put(this, "UserDataELEVTun", 32.0f);
                    Prefs.put(this, "UserDataAILETun", 32.0f);
                    Prefs.put(this, "UserDataRUDDTun", 32.0f);
                }
                break;
            case R.id.act_main_start:
                if (canStart(true))
                    startControlActivity();
                break;
            case R.id.mainSet:
                AppUtil.startActivity(this, SetActivity.class, null);
                break;
            case R.id.act_main_Privacy:
                AppUtil.startActivity(this, ActivityPrivacy.class, null);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // AppInit.init runs again before the superclass handles the change; the view layout is not
        // recomputed here.
        AppInit.init(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInit.init(this);
        // Keeps the screen on while this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        rootView = findViewById(R.id.ActMainView);//根布局
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Stored statically in the pixels of the current orientation, unlike screenLongSide and
        // screenShortSide.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        backgroundView = findViewById(R.id.bgimgView);
        backgroundView.setBackgroundResource(R.drawable.mainview_bg);
        wifiLayout = findViewById(R.id.ActMainWiFiView);
        wifiButton = findViewById(R.id.ActMainWiFiBtn);
        helpView = findViewById(R.id.mainHelp);
        helpView.setVisibility(View.GONE);
        settingsView = findViewById(R.id.mainSet);
        calibrateView = findViewById(R.id.act_main_calibrate);
        startView = findViewById(R.id.act_main_start);
        privacyView = findViewById(R.id.act_main_Privacy);
        privacyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  //下划线
        privacyView.getPaint().setAntiAlias(true);//抗锯齿
        privacyView.setVisibility(View.GONE);
        // Added after the layout's existing children, so it is drawn above them in the
        // FrameLayout; layoutMainViews sizes it to the whole screen.
        promptView = new lxPromitView(this);
        rootView.addView(promptView);
        // Both calls use the views found above, so they must come after the findViewById calls.
        setupWifiButton();
        layoutMainViews();
        calibrateView.setOnClickListener(this);
        startView.setOnClickListener(this);
        helpView.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        uavManager.setListener(this);
        if (copyEnabled) {
            // Background thread that waits for write permission, then replaces the asset copy in
            // the app's external files directory.
            copyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    running = true;
                    // Polls every 20 ms until write permission is held. An interrupt or running
                    // turning false also ends the wait, and each exit still goes on to the copy
                    // below.
                    while (running) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            break;
                        }
                        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            break;
                    }
                    String[] names = new String[]{"JL_ACSFC_pk.bfu",};
                    String[] dsts = new String[names.length];
                    File path = getExternalFilesDir(null);
                    // When the external files directory is unavailable, the copy is skipped.
                    if (path == null)
                        return;
                    dsts[0] = path.getAbsolutePath() + "/" + names[0];
                    // An existing copy is deleted first, so the asset is written fresh each time
                    // the thread runs.
                    FileUtil.deleteFile(dsts[0]);
                    FileUtil.copyAsset(MainActivity.this, names[0], dsts[0]);
                }
            });
            copyThread.start();
        }
        startRefreshThread();   //启动刷新线程
        // Called only for its side effect of creating the Pictures directory; the returned path is
        // discarded.
        getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        canStart(false);
    }

    @Override
    public void onDestroy() {
        // The copy thread is stopped first, then the refresh thread, and nativeDestroy runs before
        // the superclass teardown.
        running = false;
        if (copyThread != null) {
            copyThread.interrupt();
            copyThread = null;
        }
        stopRefreshThread();
        UAVSDK.getInstance().nativeDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing only stops the SSID updates; the thread still wakes every 10 ms.
        refreshThread.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshThread.paused = false;
        // Labels are reapplied and the privacy label re-centred because its text width can change.
        // Permissions are checked with autoAsk false, so no request or dialog appears.
        updateButtonTexts();
        checkStoragePermission(false);
        checkLocationPermission(false);
    }

    @Override
    public void onStart() {
        AppInit.init(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A click requests location permission, which may show dialogs, and opens the system Wi-Fi
     * settings only when it is already granted. The text starts empty until RefreshThread fills in
     * the SSID.
     */
    public final void setupWifiButton() {
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canStart(true))
                    return;
                if (checkLocationPermission(true) == 1) {
                    Intent toWifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(toWifiSettings);
                }
            }
        });
        wifiButton.setText("");
    }

    public final void updateButtonTexts() {
        startView.setText(getString(R.string.start_btn));
        settingsView.setText(getString(R.string.act_setting_title));
        privacyView.setText(getString(R.string.act_setting_Privacy));
        // Skips repositioning until layoutMainViews has set the sizes. Example: a 200 px text with
        // padding 86.4 gives width 372.8, x = (1920 - 372.8) / 2 = 773.6 and y = 1080 - 140 = 940.
        if (screenLongSide > 0 && screenShortSide > 0 && buttonHeight > 0) {
            float calSettingsWidth = ViewUtil.getTextWidth(privacyView) + padding * 2;
            float x = (screenLongSide - calSettingsWidth) / 2.0f;
            float y = screenShortSide - buttonHeight;
            ViewUtil.setBounds(x, y, calSettingsWidth, buttonHeight, privacyView);
        }
    }

    public RefreshThread refreshThread = null;
    public Timer timer = null;

    public final void startRefreshThread() {
        // Stopping first keeps these calls from leaving two refresh threads running.
        stopRefreshThread();
        if (refreshThread == null) {
            refreshThread = new RefreshThread();
            refreshThread.start();
        }
    }

    public final void stopRefreshThread() {
        if (refreshThread != null) {
            // Clearing running and interrupting the sleep ends the loop; the field is nulled at
            // once, without waiting for the thread to exit.
            refreshThread.running = false;
            refreshThread.interrupt();
            refreshThread = null;
        }
    }

    public long pendingTime = 0;
    public long idleTime = 0;
    public UavListener uavListener = new UavListener();

    public final void layoutWifiViews(boolean updateFresh) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        // For a 1920x1080 landscape screen, wifiWidth 540 gives left = 690, and top = 86.4 +
        // (129.6 - 108) / 2 = 97.2, which centres the box within the help icon's row.
        float left = (width - wifiWidth) / 2.0f;
        float top = helpSize - wifiHeight;
        top = padding + (top / 2.0f);
        ViewUtil.setBounds(left, top, wifiWidth, wifiHeight, wifiLayout);
        // A 5% inset of the height (5.4 px for 108) lets the outer outline show around the button.
        float d = wifiHeight * 0.05f;
        ViewUtil.setBounds(d, d, wifiWidth - d * 2.0f, wifiHeight - d * 2.0f, wifiButton);
        wifiButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiHeight / 2.5f);
        // A radius of half the height gives rounded pill ends; the stroke is 2 px of translucent
        // white.
        AppUtil.setRoundBackground(Color.TRANSPARENT, 2, Color.argb(80, 255, 255, 255), wifiHeight / 2.0f, wifiButton);
        AppUtil.setRoundBackground(Color.TRANSPARENT, 2, Color.argb(80, 255, 255, 255), wifiHeight / 2.0f, wifiLayout);
        int p = (int) (wifiHeight * 0.1f);
        wifiButton.setPadding(p, 0, p, 0);
    }

    public final void startControlActivity() {
        AppUtil.startActivity(MainActivity.this, NewControlActivity.class, null);
    }

    /**
     * Background loop that updates the Wi-Fi button text with the current SSID while paused is
     * false.
     */
    public class RefreshThread extends Thread {  //刷新状态间隔
        public boolean running = true;
        public boolean paused = false;
        public long lastRefresh = 0;
        public long unusedTime = 0;

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    break;
                }
                long now = System.currentTimeMillis();
                if (!paused) {
                    // With 10 ms sleeps, the 1000 ms test gives about one update per second;
                    // lastRefresh starts at 0, so the first pass updates at once.
                    if (now - lastRefresh > 1000) {
                        lastRefresh = now;
                        // The text change is posted to the UI thread because this loop runs on a
                        // background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wifiButton.setText(AppUtil.getWifiSsid(MainActivity.this));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * For a 1920x1080 screen: long side 1920, short side 1080, helpSize 129.6, wifiHeight 108,
     * wifiWidth 540 and padding 86.4.
     */
    public final void layoutMainViews() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        float w = Math.max(width, height);  //获取手机宽高
        float h = Math.min(width, height);

        screenLongSide = w;
        screenShortSide = h;
        helpSize = Math.min(w, h) * 0.12f;
        ViewUtil.setBounds(0, 0, w, h, promptView);
        // The background overhangs each edge by one pixel.
        ViewUtil.setBounds(-1, -1, w + 2, h + 2, backgroundView);
        float p = h * 0.1f;
        wifiWidth = (wifiHeight = p) * 5.0f;
        padding = h * 0.08f;
        ViewUtil.setBounds(screenLongSide - (helpSize * 2.0f), padding, helpSize, helpSize, helpView);
        calibrateView.setVisibility(View.GONE);
        // Buttons scale from 140 px on a 1080 px short side: height 140, width 518.
        h = 140 * h / 1080.0f;
        w = h * 3.7f;
        // totalW = 960 - (86.4 + 518) = 355.6. Settings ends at 873.6 and start begins at 1046.4,
        // so the pair sits 86.4 px either side of the centre, with y = 1080 - 280 = 800.
        float totalW = (screenLongSide / 2.0f) - (padding + w);
        buttonHeight = h;
        float y = screenShortSide - (h * 2.0f);//按钮最顶层位置
        float x = totalW;   //按钮位置
        ViewUtil.setBounds(x, y, w, h, settingsView);
        x = x + padding + w + padding;
        ViewUtil.setBounds(x, y, w, h, startView);

        // Text size is set before ViewUtil.getTextWidth(privacyView) is used for the width.
        privacyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.3f);
        float calSettingsWidth = ViewUtil.getTextWidth(privacyView) + padding * 2;
        x = (screenLongSide - calSettingsWidth) / 2.0f;
        y = screenShortSide - h;
        ViewUtil.setBounds(x, y, calSettingsWidth, h, privacyView);
        settingsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.35f);
        calibrateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.35f);
        startView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.35f);
        AppUtil.setRoundBackground(Color.argb(34, 0, 0, 0), 2, Color.argb(80, 255, 255, 255), h / 2.0f, settingsView);
        AppUtil.setRoundBackground(Color.argb(34, 0, 0, 0), 2, Color.argb(80, 255, 255, 255), h / 2.0f, startView);
        layoutWifiViews(false);
    }
}
