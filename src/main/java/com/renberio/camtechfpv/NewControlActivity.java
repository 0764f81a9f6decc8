/*
 * Runs the live control screen for a connected device. It shows incoming video in the GL view,
 * reads stick, button and tuning states from the control panel, and sends a control frame from a
 * background loop about every 50 ms. Device callbacks for connection state, command JSON, serial
 * data, frames and tracking boxes arrive through the listener interfaces. They update shared
 * fields such as handOffset, palmDetected, mFollowingPerson and frameSize, which the send loop
 * reads to steer hand and person following. Gesture detection is throttled by gestureReady: a
 * frame requests a snapshot, the snapshot callback starts a detection thread, and a delayed
 * gestureMsg re-enables the next request. Listeners are attached in onResume and cleared in
 * onPause, so device callbacks reach this screen only while it is resumed.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lcfld.app4drc.R;
import com.lgProLib.lxDrawView;
import com.lgProLib.lxGesture;
import com.lxProLib.lxEglView;
import com.lxProLib.lxPro;
import com.renberio.camtechfpv.lxCtrlView.lxBasicView;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxMvView;
import com.renberio.camtechfpv.lxCtrlView.lxRectView;
import com.renberio.camtechfpv.myview.lx2bSlider;
import com.renberio.camtechfpv.myview.lxPromitView;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import unnamed.AppInit;
import unnamed.AppLog;
import unnamed.AppUtil;
import unnamed.AnimUtil;
import unnamed.ControlFrame;
import unnamed.CommandData;
import unnamed.DeviceController;
import unnamed.MediaUtil;
import unnamed.PermissionCompat;
import unnamed.PermissionUtil;
import unnamed.Prefs;
import unnamed.SdkDevice;
import unnamed.StorageUtil;
import unnamed.ViewEvents;
import unnamed.ViewUtil;

/**
 * 新的控制界面
 */
@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class NewControlActivity extends Activity
        implements lxMvView.Callback, lxEglView.SnapshotCbk, lxRectView.Callback,
        lxEglView.GestureCbk, ViewEvents.Listener, DeviceController.StateListener, DeviceController.CmdListener,
        lx2bSlider.Callback, DeviceController.DataListener, lxCtrlView.Callback, DeviceController.FrameListener,
        OrientationController.Listener {
    // Root layout; initViews adds the control panel, the move view, the fps text, the prompt view
    // and the snapshot preview into it in that order, so later views draw above earlier ones.
    public FrameLayout ctrlContainer = null;
    // Second panel that layoutViews places one screen width to the right, off screen;
    // lxCtrlViewMoreCbk slides it in and onlxMvViewBackCbk slides it back out.
    public lxMvView mvView;
    public lxCtrlView ctrlPanel;
    public lxEglView eglView;
    public lxRectView rectView;
    public lxGesture gesture = null;
    public lxDrawView drawView = null;
    // Absolute path of the current recording, set by startVideoRecord and read by stopVideoRecord
    // to register the file with the media library before it is set to null.
    public String recordPath = "";
    // Last decoded bitmap from a frameType 1 frame; onFrameCbk takes its width and height for the
    // rotation and frameSize logic.
    public Bitmap lastFrame = null;
    // Read in initViews: when false the slider, both debug texts and the two test buttons are
    // hidden at creation.
    public boolean debugEnabled = false;
    // Preview of gesture snapshots; it starts hidden and onSnapshotCbk draws into it only while it
    // is visible.
    public ImageView snapshotImage = null;
    // Shared device controller; this screen registers its listeners on it in onResume and clears
    // them in onPause.
    public DeviceController controller = DeviceController.getInstance();
    public lx2bSlider vlcSlider = null;
    public TextView debugTexts = null;
    public TextView debugText = null;
    public TextView devBusyText = null;
    public TextView testBtnView = null;
    public TextView timeBtnView = null;
    // Created in onCreate before the background loop starts, because that loop and
    // updateOrientation both read its lock state.
    public OrientationController orientationCtrl;
    // Single frame object refilled on every live send in sendControlFrameBytes, then turned into
    // bytes.
    public ControlFrame ctrlState = new ControlFrame();

    public lxPromitView promptView = null;
    public TextView fpsText = null;
    public Bitmap bgBitmap = null;

    // Hidden panel with four integer inputs and an OK button; OK passes the parsed values to
    // controller.setQrTest.
    public FrameLayout qrTestView;
    public EditText qrTestQ1Edit;
    public EditText qrTestQ2Edit;
    public EditText qrTestTh1Edit;
    public EditText qrTestTh2Edit;
    public Button qrTestOkBtn;


    // Updated by requestPermission and by onRequestPermissionsResult for request codes 1 and 2.
    public boolean fineLocGranted = false;
    public boolean writeGranted = false;
    public int pendingCount = 0;
    // Message gestureMsg re-enables gesture snapshots. runGestureDetect, or a failed gesture snapshot,
    // posts it with a delay to throttle detection.
    public Handler uiHandler = new Handler() {
        // Only gestureMsg is handled; any other message id reaches the default Handler behaviour
        // and is otherwise ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case gestureMsg:
                    // Lets onFrameCbk request the next gesture snapshot.
                    gestureReady = true;
                    break;
            }
        }
    };


    // Sizes scale from the shorter screen edge, or from the width against
    // MyApplication.designWidth/designHeight. This runs again on every configuration change.
    public final void layoutViews() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dmWidth = dm.widthPixels;
        int dmHeight = dm.heightPixels;
        int minEdge = Math.min(dmWidth, dmHeight);

        // Sizes for a 2340x1080 screen: minEdge 1080, toolbarH 129.6, btnH 108, busyPad 21,
        // textUnit 108.
        float toolbarH = minEdge * 0.12f;
        int sliderW = (int) (240.0 / MyApplication.designWidth * dmWidth);
        double btnH = minEdge * 0.1;
        int busyPad = (int) (0.2f * btnH);
        float testBtnX = dmWidth * (448.0f / MyApplication.designWidth);
        float testBtnSize = 72.0f / MyApplication.designWidth * dmWidth;
        float textUnit = minEdge * 0.1f;
        double sliderY = minEdge * (94.0 / MyApplication.designHeight);
        // --- 布局 ctrlContainer：充满屏幕 ---
        ViewUtil.setBounds(0, 0, dmWidth, dmHeight, ctrlPanel);
        // Placing the move view at x = dmWidth keeps it just past the right edge until it is
        // animated in.
        ViewUtil.setBounds(dmWidth, 0, dmWidth, dmHeight, mvView);


        ViewUtil.setBounds(0, 0, dmWidth, dmHeight, promptView);
        // The snapshot preview covers the top-left third of the screen in each direction.
        ViewUtil.setBounds(0, 0, dmWidth / 3.0f, dmHeight / 3.0f, snapshotImage);

        // Centres the slider inside the left half of the screen: x = (dmWidth/2 - sliderW)/2,
        // using integer division.
        ViewUtil.setBounds((dmWidth / 2 - sliderW) / 2,
                sliderY, sliderW, (int) (0.08 * minEdge), vlcSlider);


        // The fps text is a full-width band just below the toolbar height; createTextView gave it
        // END gravity, and the right padding of 11% of the width keeps it off the right edge.
        ViewUtil.setBounds(0, toolbarH, dmWidth, btnH, fpsText);
        fpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.7f * textUnit);
        fpsText.setPadding(0, 0, (int) (dmWidth * 0.11), 0);


        // The debug list fills 45% to 75% of the short edge, and the single debug line sits one
        // button height below that.
        ViewUtil.setBounds(0, minEdge * 0.45f, dmWidth, minEdge * 0.3,
                debugTexts);
        ViewUtil.setBounds(0, minEdge * 0.75f, dmWidth, btnH,
                debugText);

        // Half the test button size, used to place the two buttons on either side of testBtnX.
        float btnX1 = testBtnSize / 2.0f;
        // Two square buttons side by side with a 10 px gap, the first centred 5 px left of testBtnX,
        // placed one button plus 10 px below sliderY.
        ViewUtil.setBounds(testBtnX - btnX1 - 5, sliderY + testBtnSize + 10.0, testBtnSize, testBtnSize, testBtnView);
        ViewUtil.setBounds(testBtnX + btnX1 + 5, sliderY + testBtnSize + 10.0, testBtnSize, testBtnSize, timeBtnView);

        debugTexts.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minEdge * 0.03));
        debugText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minEdge * 0.03));
        testBtnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minEdge * 0.05));
        timeBtnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minEdge * 0.035));
        devBusyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minEdge * 0.035));
        // Horizontal padding is twice the vertical padding; with busyPad 21 that is 42 px left and
        // right and 21 px top and bottom.
        devBusyText.setPadding(busyPad * 2, busyPad,
                busyPad * 2, busyPad);
        // Rounded background whose corner radius is half of textUnit, which is 54 px for a 1080 px
        // short edge.
        AppUtil.setRoundBackground(Integer.MIN_VALUE, 0, 0, textUnit / 2.0f, devBusyText);

        float pointX = dmWidth * 0.2f;
        // The QR test panel has a fixed size of 100x350 px, is centred vertically and starts at
        // 20% of the screen width; its five rows of 70 px hold the four inputs and the OK button.
        ViewUtil.setBounds(pointX, (dmHeight - 350.0f) / 2.0f, 100, 350, qrTestView);

        // Each input takes one 70 px row with a 24.5 px text size (70 * 0.35).
        EditText et = qrTestQ1Edit;
        ViewUtil.setBounds(0, 0, 100, 70, et);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
        et = qrTestQ2Edit;
        ViewUtil.setBounds(0, 70, 100, 70, et);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
        et = qrTestTh1Edit;
        ViewUtil.setBounds(0, 70*2, 100, 70, et);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
        et = qrTestTh2Edit;
        ViewUtil.setBounds(0, 70*3, 100, 70, et);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
        ViewUtil.setBounds(0, 70*4, 100, 70, qrTestOkBtn);
        qrTestOkBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
    }

    // Holds one snapshot's pixel array and a mode value; runGestureDetect passes getMode() == 1 to
    // gesture.Detect.
    public abstract static class SnapshotFrame {
        public SnapshotFrame(int[] pixels, int mode) {
            this.pixels = pixels;
            this.mode = mode;
        }
        public byte[] rawBytes = null;
        public int[] pixels;
        public int mode;
        public int[] getPixels() { return pixels; }
        public int getMode() { return mode; }
    }
    // runGestureDetect calls the detector only for this subclass; any other SnapshotFrame records
    // gesture class 0 in the history.
    public static class GestureSnapshot extends SnapshotFrame {
        public GestureSnapshot(int[] pixels, int mode) {
            super(pixels, mode);
        }
    }

    // Incremented for each gesture snapshot callback and passed on to runGestureDetect.
    public int snapshotCount = 0;
    // Handles only untagged snapshots, and only while the gesture button is on; tagged snapshots
    // such as file saves skip this path. A nonzero code clears gestureReady and posts gestureMsg
    // after 300 ms so snapshot requests resume. On success the pixels go to a detection thread. If
    // the preview is visible they are also drawn into it on the UI thread.
    @Override
    public void onSnapshotCbk(int code, int width, int height, int bX, int bY, int sample, int[] pixels, String tag) {
        if(ctrlPanel != null && ctrlPanel.getGestureBtnState() && tag == null) {
            snapshotCount++;
            if (code != 0) {
                gestureReady = false;
                uiHandler.sendEmptyMessageDelayed(gestureMsg, 300);
                return;
            }
            // Drawing the preview also sets gestureReady back to true without waiting for the
            // delayed gestureMsg.
            if (snapshotImage.getVisibility() == View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
                        snapshotImage.setImageBitmap(bmp);
                        gestureReady = true;
                    }
                });
            }

            runGestureDetect(new GestureSnapshot(pixels, 1), width, height, snapshotCount);
        }
    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView view, int event) {}

    // Keeps the panel's zoom display in step when the GL view changes its own scale.
    @Override
    public void lxEglViewScaleChangeCbk(lxEglView view, int scale) {
        ctrlPanel.setScale(view.getScale(), scale);
    }

    /**
     * 创建文本视图并加入布局
     *
     * @param context
     * @param v       目标布局
     * @param s       显示字符串
     * @param c       字符串颜色
     * @param a       重力位置 负数靠左 正数靠右 0居中
     */
    public TextView createTextView(Context context, FrameLayout v, String s, int c, int a) {
        TextView t = new TextView(context);
        t.setTextColor(c);
        t.setText(s);
        // When a is 0 the text stays centred both ways; a sign picks the start or end side,
        // centred vertically.
        int x = Gravity.CENTER;
        if (a < 0) {
            x = Gravity.START | Gravity.CENTER_VERTICAL;
        } else if (a > 0) {
            x = Gravity.END | Gravity.CENTER_VERTICAL;
        }
        t.setGravity(x);
        v.addView(t);
        return t;
    }


    // Order matters: AppInit runs before the layout is inflated, bgBitmap is decoded before
    // initViews hands it to the GL view, layoutViews sizes the views that initViews created, and
    // orientationCtrl exists before the loop thread and the final updateOrientation read it.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 初始化环境
        AppInit.init(this);
        setContentView(R.layout.activity_control);
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ctrlbgimg);
        initViews();
        layoutViews();

        this.orientationCtrl = new OrientationController(this);
        gesture = new lxGesture(this);
        controller.onCreate(savedInstanceState);
        controller.init();
        // Refills the count of fixed frames that go out while the on/off button is off.
        resetSendCounter();
        // The background loop sleeps about 1 ms per pass, and each task runs on its own timestamp:
        // effects every 25 ms, the follow timeout check, the record time every 330 ms, the fps
        // text every 250 ms and a control frame every 50 ms. It ends when running turns false in
        // onDestroy or when the sleep is interrupted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // running is set inside the thread, so onDestroy's false can be overwritten only
                // if the thread starts after onDestroy.
                running = true;
                long lastTs = 0;
                long lastAutoCheckTs = 0;
                long lastRecHintTs = 0;
                long lastFpsHintTs = 0;
                long lastSendCtrlTs = 0;
                int autoHv = -1;
                while (running) {
                    try {
                        // 控制频率
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
                    try {
                        // Polls the system auto-rotate setting on every pass. Because autoHv
                        // starts at -1, the first successful read also calls updateOrientation. A
                        // missing setting is ignored.
                        int status = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                        if(autoHv != status) {
                            AppLog.log("NewControlActivity", "autoHv: %d", status);
                            updateOrientation();
                            autoHv = status;
                        }
                    }catch (Settings.SettingNotFoundException e) {}

                    long ts = System.currentTimeMillis();
                    // Every 25 ms the content-follow mode is copied from the move view. The ripple
                    // effect advances by 0.1 and the roll effect rotates by 1 each tick, and a
                    // render is requested only when one of the two is active.
                    if(ts - lastTs > 25) {
                        if(eglView != null && mvView != null) {
                            boolean rf = mvView.getWaterRippleFilter();
                            boolean dir = mvView.getBRoll();
                            eglView.setbFollowContentMode(dir);
                            if(rf) {
                                mvView.setWaterRippleAddSpeed(0.1f);
                            }
                            if(dir) {
                                eglView.setRotateDx(1f);
                            }
                            if(rf || dir) {
                                eglView.requestRender();
                            }
                        }
                        lastTs = ts;
                    }
                    // State 1 means a target was picked and the tracker has not yet answered.
                    // lastAutoCheckTs is refreshed on every pass while the state is anything else,
                    // so the 1500 ms are counted from when state 1 began. On timeout following is
                    // dropped and a toast is shown.
                    if(mFollowState == 1) {
                        if(ts - lastAutoCheckTs > 1500) {
                            mFollowState = 0;
                            mFollowingPerson = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowTimeOut));
                                }
                            });
                        }
                    }else {
                        lastAutoCheckTs = ts;
                    }
                    // While the GL view reports record state 2, the panel's record text is
                    // refreshed about three times a second; at other times the timer is re-armed
                    // so the first update comes 330 ms after recording state 2 begins.
                    if(eglView != null && eglView.getRecState() == 2) {
                        if(ts - lastRecHintTs > 330) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String t = formatRecTime(eglView.getRecTimeMs());
                                    ctrlPanel.setRecordText(t);
                                }
                            });
                            lastRecHintTs = ts;
                        }
                    }else {
                        lastRecHintTs = ts;
                    }
                    // Shows 0 fps whenever the controller is disconnected, whatever the GL view
                    // last measured.
                    if(ts - lastFpsHintTs > 250) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fpsText.setText(new StringBuilder()
                                        .append(controller.isConnected() ? eglView.getCurFps(): 0)
                                        .append(" fps").toString()
                                );
                            }
                        });
                        lastFpsHintTs = ts;
                    }
                    // Gives about 20 control frames per second, all sent from this background
                    // thread.
                    if(ts - lastSendCtrlTs > 50) {
                        sendControlFrameBytes();
                        lastSendCtrlTs = ts;
                    }
                }
            }
        }).start();
        updateOrientation();
    }

    // Loop flag for the background thread; onDestroy sets it false and the loop exits on its next
    // pass.
    public boolean running = false;
    // Formats elapsed time as mm:ss with two-digit padding; minutes do not wrap at 60, so
    // 3,725,000 ms gives sec 3725, ss 5, mm 62 and the text "62:05".
    public static String formatRecTime(long recTimeMs) {
        long sec = recTimeMs/1000;
        long ss = sec%60;
        long mm = recTimeMs/(1000 * 60);
        String ret = mm < 10 ? "0" + mm : ""+mm;
        ret += ":" +  (ss < 10 ? "0" + ss : ""+ss);
        return ret;
    }
    public final Handler mainHandler = new Handler();

    // Releases the panel and stops the background loop; the loop may still run one more pass after
    // this returns.
    @Override
    public void onDestroy() {
        ctrlPanel.release();
        running = false;
        super.onDestroy();
    }

    // Detaches every listener that onResume attached, so device, orientation, tracking and gesture
    // callbacks stop arriving. It then clears the record button, turns the controller's recording
    // flag off and stops the stream.
    @Override
    public void onPause() {
        ctrlPanel.setOnoffBtnState(ctrlPanel.getOnoffBtnState());
        ctrlPanel.setHvCamBtnState(false);
        controller.onPause();
        controller.stateListener = null;
        controller.cmdListener = null;
        controller.dataListener = null;
        orientationCtrl.listener = null;
        controller.frameListener = null;

        rectView.callback = null;
        eglView.mGestureCbk = null;
        ctrlPanel.setRecordBtnState(false);
        controller.setRecording(false);
        controller.stopStream();
        super.onPause();
    }

    // Finishes directly; listener detaching and stream stopping happen in onPause as the activity
    // leaves the screen.
    @Override
    public void onBackPressed() {
        finish();
    }

    // testToggle starts true, so the first press of the test button sets it false, starts the
    // stream and clears the waiting state; the next press stops the stream again.
    public void onControlClick(View view) {
        int vid = view.getId();
        if(vid == R.id.testBtn) {
            testToggle = !testToggle;
            if(testToggle) {
                controller.stopStream();
            }else {
                controller.startStream();
                ctrlPanel.setWaitingState(false);
            }
        }
    }

    // Looks up the layout views and creates the panel, move view, fps text, prompt view and
    // snapshot preview in code. It must run after bgBitmap is decoded, because it shows that
    // bitmap and copies its size into frameSize.
    public final void initViews() {
        ctrlContainer = findViewById(R.id.ctrlView);
        drawView = findViewById(R.id.ActMainlxDrawView);
        drawView.setVisibility(View.GONE);
        eglView = findViewById(R.id.sView);
        // The GL view renders by itself at 25 fps, with zoom limited to between 1 and 5.9.
        eglView.bAutoRander = true;
        eglView.setLimtScale(1.0f, 5.9f);
        eglView.setRanderFps(25);
        rectView = findViewById(R.id.track_RectView);
        rectView.setVisibility(View.GONE);
        //
        ctrlPanel = new lxCtrlView(this);
        ctrlPanel.setCallback(this);
        ctrlPanel.setCollimatorVsib(true);
        ctrlContainer.addView(ctrlPanel);
        //
        mvView = new lxMvView(this);
        mvView.callback = this;
        mvView.setGlView(eglView);
        ctrlContainer.addView(mvView);

        vlcSlider = findViewById(R.id.VLCSldier);
        vlcSlider.callback = this;


        debugTexts = findViewById(R.id.debugtexts);
        debugText = findViewById(R.id.debugtext);
        testBtnView = findViewById(R.id.testBtn);
        timeBtnView = findViewById(R.id.timeBtn);
        devBusyText = findViewById(R.id.devBusyTextV);
        debugTexts.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Slider range is 0 to 120, starting at 0, with its title shown.
        vlcSlider.setRange(0, 120);
        vlcSlider.setValue(0);
        vlcSlider.setTitleShow(true);

        if (!debugEnabled) {
            vlcSlider.setVisibility(View.GONE);
            debugTexts.setVisibility(View.GONE);
            debugText.setVisibility(View.GONE);
            testBtnView.setVisibility(View.GONE);
            timeBtnView.setVisibility(View.GONE);
            debugTexts.setText("");
        }
        qrTestView = findViewById(R.id.setQRtestView);
        qrTestQ1Edit = findViewById(R.id.setQRtestQ1);
        qrTestQ2Edit = findViewById(R.id.setQRtestQ2);
        qrTestTh1Edit = findViewById(R.id.setQRtestTh1);
        qrTestTh2Edit = findViewById(R.id.setQRtestTh2);
        qrTestOkBtn = findViewById(R.id.setQRtestOk);
        qrTestView.setVisibility(View.GONE);



        // Each input is parsed by parseEditText, so an empty or non-numeric field is sent as 0.
        qrTestOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.setQrTest(
                        parseEditText(qrTestQ1Edit),
                        parseEditText(qrTestQ2Edit),
                        parseEditText(qrTestTh1Edit),
                        parseEditText(qrTestTh2Edit)
                );
            }
        });
        // Until the first frame arrives the background image is shown unrotated, and frameSize
        // uses its dimensions.
        eglView.set(bgBitmap);
        eglView.setRotate(0);
        frameSize.set(bgBitmap.getWidth(), bgBitmap.getHeight());
        {
            // Red, right-aligned fps text; its visibility comes from the bShowFpsText preference,
            // hidden by default.
            fpsText = createTextView(this, ctrlContainer, "", Color.RED, 1);
            boolean showFps = (Boolean) Prefs.get(this, "bShowFpsText", Boolean.FALSE);
            fpsText.setVisibility(showFps ? View.VISIBLE : View.GONE);
        }

        promptView = new lxPromitView(this);
        ctrlContainer.addView(promptView);
        // Added last, so the preview draws above all other children of the container.
        snapshotImage = new ImageView(this);
        ctrlContainer.addView(snapshotImage);
        snapshotImage.setBackgroundColor(-R.anim.abc_fade_in);
        snapshotImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        snapshotImage.setVisibility(View.GONE);
    }

    /**
     * 读取输入框中的整数, 为空或无法解析时返回 0
     */
    public final int parseEditText(EditText edit) {
        if (edit == null) {
            return 0;
        }
        String s = edit.getText().toString();
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        // Integer.parseInt rejects decimals, spaces and values outside the int range, and each of
        // those returns 0; a value such as "-7" parses normally.
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    // Called every 50 ms by the background loop and sends nothing unless the controller is
    // connected in link mode 1. With the on/off button off, it first sends the fixed frame until
    // sendCounter runs out, then for UAV devices one all-zero frame, then nothing. With the button
    // on, it builds a frame from the panel plus any fresh hand or person tracking offset.
    public final void sendControlFrameBytes() {
        if(!controller.isConnected()) return;
        if(controller.getLinkMode() != 1) {
            return;
        }
        if(!ctrlPanel.getOnoffBtnState()) {
            if(sendCounter > 0) {
                sendCounter--;
                // Fixed 8-byte frame repeated while sendCounter lasts; resetSendCounter sets the
                // count back to 10 on create and on connect.
                byte[] data = new byte[]{102,(byte)0x80,(byte)0x80,(byte)0x80,(byte)0x80,0x40,0x40, (byte)0x99};
                controller.send(data);
                commandSent = true;
            }else {
                if(controller.isUav()) {
                    // commandSent lets the all-zero frame go out once per off period; any counted
                    // or live frame sets it true again.
                    if(commandSent) {
                        commandSent = false;
                        byte[] data = new byte[]{0,0,0,0,0,0,0,0};
                        controller.send(data);
                    }
                }
            }
            return;
        }
        commandSent = true;
        long ts = System.currentTimeMillis();
        boolean handFlowState = ctrlPanel.getHandFlowState();
        // If no fresh tracking data exists, palmY, x and y stay at the centre value 0.5.
        float palmY = 0.5f;
        float y = 0.5f;
        float x = 0.5f;
        // Hand following uses palm data no older than 200 ms. A dead band of 0.035 vertically and
        // 0.03 horizontally is subtracted, then palmY is clamped to 0.25..0.7 and x to 0.38..0.62.
        // Example: an offset y of 0.1 gives 0.065, so palmY is 0.565; an offset x of -0.2 gives
        // -0.17, so x is 0.33, which is clamped to 0.38.
        if (palmDetected && ts - lastPalmSeenMs < 200) {
            float yoff = handOffset.y;
            yoff = (yoff > 0.035f) ? (yoff - 0.035f) : (yoff < -0.035f ? (yoff + 0.035f) : 0);
            palmY = 0.5f+yoff;

            float xoff = handOffset.x;
            xoff = (xoff > 0.03f) ? (xoff - 0.03f) : (xoff < -0.03f ? (xoff + 0.03f) : 0);
            x = 0.5f+xoff;

            float min = 0.25f;
            float max = 0.7f;
            palmY = (palmY > max) ? max : (palmY < min ? min : palmY);

            min = 0.38f;
            max = 0.62f;
            x = (x > max) ? max : (x < min ? min : x);
        }else if (mFollowingPerson && ts - mLastPersonSeenMs < 200) {
            float yoff = handOffset.y;
            float yAbMax = 0.09f;
            float yAbMin = 0.06f;

            {
                // 带回差: 超出 yAbMax 才开始调整, 回到 yAbMin 以内才停止
                if(yoff > yAbMax || yoff < -yAbMin) {
                    mYHold = true;
                }
                if(yoff <= yAbMin && yoff >= -yAbMin) {
                    mYHold = false;
                }
                float yDead = (yoff > yAbMin) ? (yoff - 0.06f) : (yoff < -yAbMin ? (yoff + 0.06f) : 0);
                y = 0.5f + (mYHold ? yDead : 0);
            }
            float xoff = handOffset.x;
            xoff = (xoff > 0.045f) ? (xoff - 0.045f) : (xoff < -0.045f ? (xoff + 0.045f) : 0);
            x = 0.5f+xoff;

            float min = 0.22f;
            float max = 0.78f;
            y = (y > max) ? max : (y < min ? min : y);

            min = 0.3f;
            max = 0.7f;
            x = (x > max) ? max : (x < min ? min : x);
        }
        //
        ctrlState.throttle = !handFlowState ? ctrlPanel.getTrSliderYpercent() : palmY;
        ctrlState.rudder = !handFlowState && !mFollowingPerson ? ctrlPanel.getTrSliderXpercent()
                : x;
        ctrlState.aileron = ctrlPanel.getEaSliderXpercent() + ctrlPanel.getPathPercentX();
        ctrlState.elevator = mFollowingPerson
                ? y : ctrlPanel.getEaSliderYpercent() + ctrlPanel.getPathPercentY();

        ctrlState.tTuning = ctrlPanel.getTTuningVpercent();
        ctrlState.rTuning = ctrlPanel.getRTuningVpercent();
        ctrlState.aTuning = ctrlPanel.getATuningVpercent();
        ctrlState.eTuning = ctrlPanel.getETuningVpercent();
        ctrlState.up = ctrlPanel.getUpBtnState();
        ctrlState.down = ctrlPanel.getDownBtnState();
        ctrlState.stop = ctrlPanel.getStopBtnState();
        ctrlState.roll = ctrlPanel.getRollBtnState();
        ctrlState.back = ctrlPanel.getBackBtnState();
        ctrlState.headless = ctrlPanel.getHeadlessBtnState();
        ctrlState.gyoCheck = ctrlPanel.getGyoCheckBtnState();
        ctrlState.headlight = ctrlPanel.getHlBtnState();

        //
        ctrlState.speed = !handFlowState && !mFollowingPerson ? ctrlPanel.getSpeedBtnState() : 0;
        ctrlState.handFlow = handFlowState;
        ctrlState.personFollow = mFollowingPerson;
        ctrlState.ptzUpDn = ctrlPanel.getPtzUpDnState();

        //
        int isUav = controller.isUav() && controller.isUavProtocol() ? 1 : 0;

        /*
         * 发送控制命令
         */
        byte[] send = isUav != 0 ? ctrlState.toUavBytes() : ctrlState.toBytes();
        // Roll flag 1 and 2 write -1 into the X or Y roll field and -1 and -2 write 0; any other
        // value leaves the built frame unchanged before it is sent.
        int s = ctrlPanel.getXyRollFlag();
        switch (s) {
            case -2:
                ctrlState.setYRoll(send, (byte)0, isUav);
                break;
            case 1:
                ctrlState.setXRoll(send, (byte)-1, isUav);
                break;
            case -1:
                ctrlState.setXRoll(send, (byte)0, isUav);
                break;
            case 2:
                ctrlState.setYRoll(send, (byte)-1, isUav);
                break;
        }
        controller.send(send);
    }

    // Each call starts its own detection thread.
    public final void runGestureDetect(SnapshotFrame snapSrc, int width, int height, int snapshotCount) {
        // These early returns skip the gestureMsg post at the end of the thread, so nothing here
        // re-enables gestureReady.
        if(snapSrc == null || width <= 0 || height <= 0) {
            return;
        }
        if(gesture == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<lxGesture.lxBox> lxBoxes = null;
                if(snapSrc instanceof GestureSnapshot) {
                    lxBoxes = gesture.Detect(snapSrc.getPixels(), width, height, snapSrc.getMode() == 1);
                }
                // The history ring uses min(gestureWindow, 10) = 4 slots, and the cursor moves
                // before each write. After a clear the cursor is 0, so three detections fill slots
                // 1 to 3 and the third one triggers the vote, while slot 0 stays 0.
                mGestureCursor = (mGestureCursor + 1) % Math.min(gestureWindow, mGestureClassHistory.length);
                if(lxBoxes != null && lxBoxes.size() > 0) {
                    mGestureClassHistory[mGestureCursor] = lxBoxes.get(0).classname;
                }else {
                    mGestureClassHistory[mGestureCursor] = 0;
                }
                // Frames whose short side is under 720 need one matching result to count as a
                // gesture, others need two; for example an 853x480 snapshot needs 1 hit.
                boolean isQvga = Math.min(width, height) < 720;
                mGestureHandYHits = isQvga ? 1 : 2;
                mGestureYesHits = isQvga ? 1 : 2;


                long pauseMs = 0;
                if (mGestureCursor >= Math.min(gestureWindow, mGestureClassHistory.length) - 1) {
                    // Class 2 is checked first: it toggles recording through the record button and
                    // pauses detection for 2 s. Class 3 takes a snapshot and pauses for 1 s.
                    // Otherwise the next snapshot is allowed after 300 ms, and the history is
                    // cleared after every vote.
                    if (hasDetectedGesture(2)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ctrlPanel.setRecordBtnState(eglView.getRecState() == 0);
                            }
                        });
                        pauseMs = 2000;
                    } else if (hasDetectedGesture(3)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                takeSnapshot();
                            }
                        });
                        pauseMs = 1000;
                    }
                    clearGestureHistory();
                }
                if(pauseMs > 0) {
                    uiHandler.sendEmptyMessageDelayed(gestureMsg, pauseMs);
                }else {
                    uiHandler.sendEmptyMessageDelayed(gestureMsg, 300);
                }
            }
        }).start();
    }
    // Time of the last palm update; sendControlFrameBytes ignores the palm offset once it is 200
    // ms old.
    public long lastPalmSeenMs = 0L;
    public long mLastPersonSeenMs = 0L;
    // Ring of the four latest target centres as offsets from the frame centre, with x growing to
    // the right and y growing upwards; onTrackBoxCbk writes it and aveHistory smooths it.
    public final PointF[] pointHistorys = new PointF[]{new PointF(),new PointF(),new PointF(),new PointF(),};
    public int pointHistoryCur = 0;
    // Resets the ring under the array lock so a concurrent aveHistory sees either the old entries
    // or the zeroed ones.
    public final void clearPointHistory() {
        synchronized (pointHistorys) {
            pointHistoryCur = 0;
            for(int i=0;i<pointHistorys.length;i++) {
                pointHistorys[i].set(0,0);
            }
        }
    }
    // Averages only entries away from the origin, where a point counts as empty when both |x| and
    // |y| are below 0.01. Example: (0.1, 0.2), (0.3, 0), (0, 0), (0, 0) gives count 2 and (0.2,
    // 0.1). With no entries it returns (0, 0).
    public final PointF aveHistory() {
        float x = 0, y = 0;
        int count = 0;
        synchronized (pointHistorys) {
            for(PointF h : pointHistorys){
                if(!(Math.abs(h.x) < 0.01) || !(Math.abs(h.y) < 0.01)) {
                    x += h.x;
                    y += h.y;
                    count++;
                }
            }
        }
        if(count > 0) {
            x /= count;
            y /= count;
        }
        return new PointF(x, y);
    }
    // Resets the cursor and zeroes all 10 slots, including those beyond the 4-slot window.
    public final void clearGestureHistory() {
        mGestureCursor = 0;
        for(int i=0;i<mGestureClassHistory.length;i++) {
            mGestureClassHistory[i] = 0;
        }

    }
    // Tracking results in coordinates where 0.5 is the frame centre. 200 and 201 update or drop
    // the palm; 300 to 303 drive person following. Example for code 200: left 0.4, right 0.6, top
    // 0.2, bottom 0.4 adds the centre offset (0, 0.2). The shown box is redrawn around the
    // averaged centre with the same half-width and half-height of 0.1.
    @Override
    public void onTrackBoxCbk(int code, CommandData.TrackBox db) {
        switch (code) {
            case 200: {
                lastPalmSeenMs = System.currentTimeMillis();
                pointHistoryCur = (pointHistoryCur + 1) % pointHistorys.length;
                pointHistorys[pointHistoryCur].set(
                        ((db.left + db.right)/2)-0.5f,
                        0.5f - (db.top + db.bottom) / 2
                );
                PointF offsetPt = aveHistory();
                rectView.setTargetRect(db.left, db.top, db.right, db.bottom);
                float w = Math.abs(db.left - db.right) / 2;
                float h = Math.abs(db.top - db.bottom) / 2;
                rectView.setShowRect(offsetPt.x+0.5f-w, 0.5f - offsetPt.y-h, offsetPt.x+0.5f+w, 0.5f - offsetPt.y+h);
                handOffset.set(offsetPt);
                palmDetected = true;
                break;
            }
            // Palm lost: the offset drops to zero, so the send loop returns to the stick or centre
            // values.
            case 201:
                clearPointHistory();
                handOffset.set(0,0);
                palmDetected = false;
                rectView.clear();
                break;
            // Marking state 2 here stops the background loop's 1500 ms timeout from dropping the
            // selection.
            case 300: {
                mFollowState = 2;
                clearPointHistory();
                handOffset.set(0,0);
                rectView.clear();
                break;
            }case 301: {
                // 图像1 目标更新
                mLastPersonSeenMs = System.currentTimeMillis();
                pointHistoryCur = (pointHistoryCur + 1) % pointHistorys.length;
                float posX = (db.left + db.right) / 2 - 0.5f;
                float posY = 0.5f - (db.top + db.bottom) / 2;
                pointHistorys[pointHistoryCur].set(
                        posX,
                        posY
                );
                PointF offsetPt = aveHistory();
                posX = offsetPt.x;
                posY = offsetPt.y;
                rectView.setTargetRect(db.left, db.top, db.right, db.bottom);
                float w = Math.abs(db.left - db.right) / 2;
                float h = Math.abs(db.top - db.bottom) / 2;
                rectView.setShowRect(posX+0.5f-w, 0.5f - posY-h, posX+0.5f+w, 0.5f - posY+h);
                handOffset.set(offsetPt);
                mFollowingPerson = true;
                mFollowState = 2;
                break;
            }case 302: {
                // 图像1 目标丢失
                mFollowingPerson = false;
                mFollowState = 0;
                clearPointHistory();
                handOffset.set(0,0);
                rectView.clear();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowing));
                    }
                });
                break;
            }case 303: {
                // 图像1 跟随失败
                mFollowingPerson = false;
                mFollowState = 0;
                clearPointHistory();
                // A failed follow also stops following on the device before the local state is
                // cleared.
                controller.stopFollow();
                handOffset.set(0,0);
                rectView.clear();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowfailed));
                    }
                });
                break;
            }
        }
    }
    // Smoothed target offset written by tracking callbacks and read by the 50 ms send loop on
    // another thread.
    public final PointF handOffset = new PointF(0, 0);
    // Size of the last displayed frame after rotation, replaced by the background image size in
    // initViews. A short side under 320 counts as low resolution in the mirror logic, and the size
    // also feeds capture-size requests.
    public final PointF frameSize = new PointF(640, 480);
    public boolean palmDetected = false;
    // 0 idle, 1 target chosen and waiting for the tracker, 2 tracking; set by the rect view click,
    // the tracking callbacks and the loop timeout.
    public int mFollowState = 0;
    public boolean prsnFlowOn = false;
    // Starts at -1 so the first recording report from the device always updates the record button.
    public int devRecState = -1;

    // On connect the preview starts and the neutral frame counter is refilled. The busy hint is
    // hidden, and the camera button and orientation are synced with the device. On disconnect only
    // the record button is reset.
    @Override
    public void onSdkCntStateCbk(SdkDevice sdk, SdkDevice.CntState state) {
        if (state == SdkDevice.CntState.Ed) {
            sdk.startPreview();
            if (ctrlPanel != null) {
                ctrlPanel.setWaitingState(false);
            }
            resetSendCounter();
            devBusyText.setVisibility(View.GONE);
            updateHvCamVisibility();
            syncCtrlViewType();
            updateOrientation();
        } else if (state == SdkDevice.CntState.Dis) {
            if (ctrlPanel != null) {
                ctrlPanel.setRecordBtnState(false);
            }
        }
    }

    // Handles only the device-callback command. A picture key takes a snapshot, and a recording
    // key updates the record button only when its value changes. Malformed JSON is caught and
    // printed.
    @Override
    public void onFldSdkCmdCbk(SdkDevice sdk, int code, String json) {
        if (code == 0 && !TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                int cmd = object.has(lxPro.lxCmd.keyCmd()) ? object.getInt(lxPro.lxCmd.keyCmd()) : -1;
                if (cmd == lxPro.lgDevCbk.getKId()) {
                    if (object.has(lxPro.lgDevCbk.keyDevCbkPic())) {
                        // getInt throws for a non-integer value, and the catch below then skips
                        // the snapshot and the recording key.
                        object.getInt(lxPro.lgDevCbk.keyDevCbkPic());
                        takeSnapshot();
                    }
                    if (object.has(lxPro.lgDevCbk.keyDevCbkRec())) {
                        int rec = object.getInt(lxPro.lgDevCbk.keyDevCbkRec());
                        if (devRecState != rec) {
                            devRecState = rec;
                            ctrlPanel.setRecordBtnState(rec == 1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Frame type 1 is a compressed image decoded with BitmapFactory; type 2 is a raw buffer passed
    // with the sizes from the frame info. Other types only update content mode and frameSize.
    @Override
    public void onFrameCbk(SdkDevice sdk, lxPro.lgFrameInFo info) {
        if (sdk == null || info == null) {
            return;
        }
        eglView.setbFollowContentMode(mvView.getBRoll());
        int width = info.W;
        int height = info.H;
        int frameType = info.FrameType;
        int contentMode = 2;
        if (frameType == 1) {
            byte[] buf = info.FrameBuf;
            Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
            if (bitmap == null) {
                return;
            }
            if (eglView != null) {
                lastFrame = bitmap;
                width = bitmap.getWidth();
                height = lastFrame.getHeight();
                boolean isLow = Math.min(height, width) < 320;
                boolean vertical = sdk.isVertical();
                // With rolling off, a low-resolution vertical frame is rotated -90 and its sizes
                // swapped, and hv-cam state 1 adds 90 more. Example: a 240x320 vertical frame
                // rotates -90 to 320x240, and with state 1 it ends at rotation 0 as 320x240. A
                // 1280x720 frame with state 1 rotates 90 and becomes 720x1280.
                if (!mvView.getBRoll()) {
                    int rotate;
                    if (isLow && vertical) {
                        eglView.setRotate(-90.0f);
                        rotate = -90;
                        int tmp = height;
                        height = width;
                        width = tmp;
                    } else {
                        eglView.setRotate(0.0f);
                        rotate = 0;
                    }
                    if (controller.getHvCamState() == 1) {
                        rotate += 90;
                        eglView.setRotate(rotate);
                        width = lastFrame.getHeight();
                        height = lastFrame.getWidth();
                    }
                }
                boolean mirrored = ctrlPanel.isMirrored(isLow);
                applyMirrorConfig(isLow, mirrored, mirrored);
                eglView.set(lastFrame);
                eglView.requestRender();
            }
            // gestureReady is cleared before requesting, so only one untagged snapshot is pending.
            // The size is scaled to a short side of 480; for example 1280x720 uses scale 0.667 and
            // gives 853x480.
            if (gestureReady && !ctrlPanel.getHandFlowState() && ctrlPanel.getGestureBtnState()) {
                gestureReady = false;
                float scale = 480.0f / Math.min(width, height);
                eglView.snapshot((int) (width * scale), (int) (height * scale), 1, null, this);
            }
        } else if (frameType == 2) {
            if (eglView != null) {
                eglView.set(info.FrameBuf, width, height);
                eglView.requestRender();
            }
        }
        // Content mode is recomputed only when the display rotation changes. It is 0 for 90 or 270
        // degrees and 2 for 0 or 180. lastRotation starts at -1, so the first frame applies it.
        if (ctrlPanel.isAutoContentMode() && !controller.isCmdSupported() && mvView.getSplit() != 2) {
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            if (rotation != lastRotation) {
                lastRotation = rotation;
                if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
                    contentMode = 0;
                }
                eglView.setContentMode(contentMode);
                mvView.setCMode(contentMode);
            }
        }
        // frameSize takes the post-rotation sizes, so later snapshots and mirror checks match what
        // is shown.
        if (width > 0 && height > 0) {
            frameSize.set(width, height);
        }
    }

    @Override
    public void onUavDataCbk(SdkDevice sdk, byte[] data) {}

    // data[0] selects the group. In group 0, two-byte packets 113 and 114 take a snapshot or
    // toggle recording. Longer packets with data[1] 102 and data[2] below the length act on byte
    // 5. In group 1, 101 reloads flow visibility, 103 handles a settings reply, and 105 shows the
    // busy hint.
    @Override
    public void onUavSrlDataCbk(SdkDevice mid, byte[] data) {
        if(data == null || data.length < 1) {
            return;
        }
        byte group = data[0];
        if(group == 0) {
            AppUtil.logBytes("onUavSrlDataCbk", true, data, data.length);
            if (data.length == 2 && data[1] == 113) {
                // 拍照
                takeSnapshot();
            } else if (data.length == 2 && data[1] == 114) {
                // 录像
                ctrlPanel.setRecordBtnState(!ctrlPanel.getRecordBtnState());
            }else if(data.length > 5 && data[1] == 102 && data.length > data[2]) {
                // Byte 5 value 4 toggles recording and 2 takes a snapshot, each latched so
                // repeated packets act once. Any other value clears both latches, so the same
                // action can fire again.
                switch (data[5]) {
                    case 4:
                        // 录像
                        if (!recCbkWatch) {
                            recCbkWatch = true;
                            ctrlPanel.setRecordBtnState(!ctrlPanel.getRecordBtnState());
                        }
                        break;
                    case 2:
                        // 拍照
                        if(!picCbkWatch) {
                            picCbkWatch = true;
                            takeSnapshot();
                        }
                        break;
                    default:
                        picCbkWatch = false;
                        recCbkWatch = false;
                        break;
                }
            }
        }else if(group == 1) {
            switch (data[1]) {
                case 101:
                    loadFlowVisibility(true);
                    break;
                case 103:
                    // The reply text starts at byte 2; only the exact text "<e=0>" counts as
                    // success.
                    String str = new String(data, 2, data.length-2);
                    boolean unifyRes = "<e=0>".equals(str);
                    // A pending camera switch moves to 2 and triggers a settings query, so the
                    // later settings reply syncs the camera button.
                    if(mHvCamSetUid == 1) {
                        mHvCamSetUid = 2;
                        controller.querySettings();
                    }
                    updateHvCamVisibility();
                    syncCtrlViewType();
                    AppLog.log("NewControlActivity", "mSceneSetsUid:%d, mSceneSetmUid:%d", mSceneSetsUid, mSceneSetmUid);
                    // A pending scene-mode set shows the result toast with any error text, then
                    // queries the mode again; a pending support query is only logged and cleared.
                    if(mSceneSetmUid == 1) {
                        mSceneSetmUid = 0;
                        AppUtil.showToast(this, unifyRes ? getString(R.string.setOk) : getString(R.string.setErr) + str);
                        controller.querySceneMode();
                    }
                    if(mSceneSetsUid == 1) {
                        mSceneSetsUid = 0;
                        AppLog.log("NewControlActivity","%s 场景设置:%d",
                                controller.isSceneSupported() ? "支持" : "不支持", controller.getSceneMode(0));
                    }
                    updateSceneCamVisibility();
                    syncSceneMode();
                    updateOrientation();
                    break;
                case 105:
                    devBusyText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
    // Latches for repeated serial snapshot and record packets; any other action byte clears both.
    public boolean picCbkWatch = false;
    public boolean recCbkWatch = false;

    @Override
    public void onViewEvent(ViewEvents arg) {}

    /**
     * 录像按钮回调
     * @param gv
     * @param b
     * @return 录像按钮的新状态
     */
    @Override
    public boolean lxCtrlViewRecordBtnCbk(lxBasicView gv, boolean b) {
        // Starting returns what startVideoRecord reports, so a refused start sets the button back
        // to off. Stopping returns false. If starting throws, ret keeps the requested true and a
        // toast is shown.
        boolean ret = b;
        try {
            if (b) {
                ret = startVideoRecord();
            } else {
                stopVideoRecord();
            }
        }catch (Exception e) {
            e.printStackTrace();
            AppUtil.showToast(this, getString(R.string.enableFail));
        }
        return ret;
    }

    // Only UAV devices are told to connect or disconnect; the return value is the controller's
    // actual connection state, which lxCtrlViewConnCbk hands back to the panel.
    public final boolean applyConnectionState(boolean b) {
        if (controller.isUav()) {
            controller.setConnect(b);
        }
        return controller.isConnected();
    }



    @Override
    public boolean lxCtrlViewConnCbk(lxBasicView view, boolean e) {
        return applyConnectionState(e);
    }

    // Detection counts as on only when the controller accepted the request to enable it. The
    // mirror flag is 1 only for frames with a short side of 320 or more that the panel reports as
    // mirrored, and zoom is reset to 1 so tracking boxes match the full frame.
    @Override
    public boolean lxCtrlViewHandFlowCbk(lxBasicView gv, boolean b) {
        boolean ok = controller.setHandFlow(b);
        handFlowDetecting = (ok && b);
        rectView.setVisibility(handFlowDetecting ? View.VISIBLE : View.GONE);
        if(handFlowDetecting) {
            float diff = Math.min(frameSize.x, frameSize.y);
            boolean isLow = diff < 320;
            boolean mirrored = ctrlPanel.isMirrored(isLow);
            controller.setMirrorFlag(isLow || !mirrored ? 0: 1);
            eglView.setScale(1f);
            eglView.requestRender();
            ctrlPanel.setScale(1f, 0);
        }
        return ok;
    }

    // Turning it on shows a distance warning, sets the mirror flag and resets zoom the same way as
    // hand flow. Turning it off stops following and clears the box and history. It returns false
    // in both cases.
    @Override
    public boolean lxCtrlViewPrsnFlowCbk(lxBasicView gv, boolean b) {
        prsnFlowOn = b;
        rectView.setVisibility(b ? View.VISIBLE : View.GONE);
        if (b) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.lossFollowSafeDistance));
            bld.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowSelectTheTarget));
                }
            });
            bld.create().show();
            float diff = Math.min(frameSize.x, frameSize.y);
            boolean isLow = diff < 320;
            boolean mirrored = ctrlPanel.isMirrored(isLow);
            controller.setMirrorFlag(isLow || !mirrored ? 0 : 1);
            eglView.setScale(1f);
            eglView.requestRender();
            ctrlPanel.setScale(1f, 0);
        } else {
            mFollowState = 0;
            mFollowingPerson = false;
            controller.stopFollow();
            rectView.clear();
            clearPointHistory();
        }
        return false;
    }

    // True only while hand flow was accepted and enabled; it controls the tracking rectangle's
    // visibility.
    public boolean handFlowDetecting = false;
    public int mGestureCursor = 0;
    // Window length for gesture votes; the array holds 10 slots, so any value above 10 acts as 10.
    public int gestureWindow = 4;
    public int[] mGestureClassHistory = new int[10];
    public int mGestureHandYHits = 2;
    public int mGestureYesHits = 2;
    // Counts window slots equal to clazz against a threshold of at least 1; for example slots [0,
    // 2, 2, 0] with threshold 2 detect class 2.
    public final boolean hasDetectedGesture(int clazz) {
        int count = 0;
        for(int i=0;i<Math.min(gestureWindow, mGestureClassHistory.length);i++) {
            if(mGestureClassHistory[i] == clazz) count++;
        }
        // runGestureDetect sets both thresholds to the same value before each vote, so the
        // hand-mode choice gives the same count there.
        int yes = controller.isHandMode() ? mGestureHandYHits : mGestureYesHits;
        return count >= Math.max(yes, 1);
    }
    // Gate for gesture snapshot requests in onFrameCbk; cleared when one is requested or fails,
    // and set again by gestureMsg or by drawing the preview.
    public boolean gestureReady = true;
    public final boolean autoHvLocked = false;

    public final int holdThreshold = 100;
    // Message id that uiHandler turns into gestureReady = true.
    public final int gestureMsg = 200;
    public boolean testToggle = true;

    // When set, replaces the controller's capture size as the first recording size tried.
    public PointF overridePoint = null;


    // When locked, the screen stays on its current landscape side, using reverse landscape when
    // the display is at 270 degrees. When unlocked, it goes to portrait if the hv-cam button is on
    // and otherwise to user landscape.
    public final void updateOrientation() {
        boolean locked = orientationCtrl.isLocked();
        if (locked) {
            setRequestedOrientation(((WindowManager)
                    getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_270 ?
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (ctrlPanel.getHvCamBtnState()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
        }
    }
    // Ten fixed frames go out at 50 ms each, about half a second, before the off state stops
    // sending.
    public final void resetSendCounter() {
        sendCounter = 10;
    }
    /**
     * 重力感应回调
     * @param x
     * @param y
     */
    @Override
    public void onAccelerateCallback(float x, float y) {
        if(ctrlPanel==null || !ctrlPanel.getGyoBtnState()) {
            return;
        }
        int rotation = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if(rotation == Surface.ROTATION_270) {
            x = -x;
            y = -y;
        }
        float centre = 50;
        y = (y < 1.0f && y > -1.0f) ? 0 : y;
        y *= -10f;

        x = (x < 1.0f && x > -1.0f) ? 0 : x;
        x *= 10f;
        ctrlPanel.setGyoPercent(centre - y, centre - x);

    }

    /**
     * 执行UI 上的拍照动作
     */
    public final void takeSnapshot() {
        // On API 28 and lower the write permission is needed; without it the request or settings
        // dialog is shown and this snapshot is dropped.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !(writeGranted = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, true))) {
            return;
        }
        if(!controller.isConnected()) {
            AppUtil.showToast(this, getString(R.string.plsConnect));
            return;
        }
        String dir = StorageUtil.getMediaDir(this, "4DRC Air PIC");
        StorageUtil.makeDirs(dir);
        Date now = new Date();
        String fileName = MyApplication.fileTimeFormat.format(now) + ".jpg";
        String savePath = new File(dir, fileName).getAbsolutePath();
        // Capture size comes from the controller, but for Wi-Fi names with the prefix checked
        // below it becomes 1920x1080, or 1080x1920 when the frame is not wider than tall.
        Point snapscal = controller.getCaptureSize((int)frameSize.x, (int)frameSize.y, true, true);
        String s = AppUtil.getWifiSsid(this);
        if(!TextUtils.isEmpty(s) && s.startsWith("WiFi_720P_")) {
            if(frameSize.x > frameSize.y) {
                snapscal = new Point(1920, 1080);
            }else {
                snapscal = new Point(1080, 1920);
            }
        }
        // The file is written by the GL view; the controller is then told about the capture, and a
        // sound and toast confirm it.
        eglView.snapshot(snapscal.x,snapscal.y,1, savePath);
        controller.onCapture(1);
        MyApplication.playSound(1, 0);
        Toast.makeText(this, getString(R.string.snapshot), Toast.LENGTH_SHORT).show();
    }

    // With command support the device switches itself, and its settings reply later syncs the
    // button through mHvCamSetUid. Without it only the local button and orientation change.
    @Override
    public void lxCtrlViewHvCamCbk(lxBasicView gv, boolean b) {
        if(controller.isConnected() && controller.isCmdSupported()) {
            mHvCamSetUid = 1;
            controller.switchHvCam();
        }else {
            ctrlPanel.setHvCamBtnState(b);
            updateOrientation();
        }
    }

    // Returns true when recording is running or already running and false on refused permission,
    // no connection, no size or no supported size. If the first size returns -2, it tries
    // 4096x2160, 3840x2160, 2560x1440, 1920x1080 and 1280x720 in turn. scalPoint keeps the size
    // that worked.
    public final boolean startVideoRecord() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !(writeGranted = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, true))) {
            return false;
        }
        if(!controller.isConnected()) {
            AppUtil.showToast(this, getString(R.string.plsConnect));
            return false;
        }
        if(eglView.getRecState() != 0) {

            return true;
        }

        Point scalPoint = controller.getCaptureSize((int)frameSize.x, (int)frameSize.y, false, false);
        if(overridePoint != null) {
            scalPoint = new Point((int)overridePoint.x, (int)overridePoint.y);
        }
        if(scalPoint == null) {
            return false;
        }

        String dir = StorageUtil.getMediaDir(this, "4DRC Air REC");
        StorageUtil.makeDirs(dir);
        Date now = new Date();
        String fileName = MyApplication.fileTimeFormat.format(now) + ".mp4";
        recordPath = new File(dir, fileName).getAbsolutePath();
        // The controller's recording flag is set before the start attempts and cleared only when
        // every size is refused.
        controller.setRecording(true);
        int recResult = eglView.startARecord(scalPoint.x, scalPoint.y, mvView.recMode, recordPath, false, this);
        if (recResult==-2) {
            recResult = eglView.startARecord(4096,2160, mvView.recMode, recordPath, false, this);
            if (recResult==-2) {
                recResult = eglView.startARecord(3840,2160, mvView.recMode, recordPath, false, this);
                if (recResult==-2) {
                    recResult = eglView.startARecord(2560,1440, mvView.recMode, recordPath, false, this);
                    if (recResult==-2) {
                        recResult = eglView.startARecord(1920,1080, mvView.recMode, recordPath, false, this);
                        if (recResult==-2) {
                            recResult = eglView.startARecord(1280,720, mvView.recMode, recordPath, false, this);
                            if (recResult==-2) {
                                Toast.makeText(NewControlActivity.this, "Error!",Toast.LENGTH_SHORT).show();
                                controller.setRecording(false);
                                return false;
                            }else {
                                scalPoint.x = 1280;
                                scalPoint.y = 720;
                            }
                        }else {
                            scalPoint.x = 1920;
                            scalPoint.y = 1080;
                        }
                    }else {
                        scalPoint.x = 2560;
                        scalPoint.y = 1440;
                    }
                }else {
                    scalPoint.x = 3840;
                    scalPoint.y = 2160;
                }
            }else {
                scalPoint.x = 4096;
                scalPoint.y = 2160;
            }
        }
        {
            // A cover image is saved next to the video with a ".pic" suffix and a short side of
            // 480; for example 1920x1080 uses scale 0.444 and gives 853x480.
            float scale = 480.0f / Math.min(scalPoint.x, scalPoint.y);
            eglView.snapshot((int)(scalPoint.x * scale),(int)(scalPoint.y * scale),1, recordPath+".pic");
        }
        MyApplication.playSound(4, 0);

        return true;
    }

    // Does nothing unless the GL view is recording. On API 29 and above the file is added to the
    // media store, earlier versions use a scanner broadcast. recordPath is cleared either way.
    public final void stopVideoRecord() {
        if(eglView.getRecState() == 0) {
            return;
        }
        controller.setRecording(false);
        eglView.stopRecord();
        if (!TextUtils.isEmpty(recordPath)) {
            MyApplication.playSound(5, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaUtil.addToMediaStore(this, new File(recordPath));
            } else {
                try {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + recordPath)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        recordPath = null;
    }

    // Re-attaches the listeners that onPause removed. It starts the stream when connected,
    // otherwise shows the background image. It then checks location permission, refreshes the
    // panel layout, mirror state and flow buttons.
    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
        controller.stateListener = this;
        controller.cmdListener = this;
        controller.dataListener = this;
        controller.frameListener = this;
        orientationCtrl.listener = this;
        rectView.callback = this;
        eglView.mGestureCbk = this;

        devBusyText.setVisibility(controller.isDevBusy() ? View.VISIBLE : View.GONE);
        if(controller.isConnected()) {
            controller.startStream();
            ctrlPanel.setWaitingState(false);
        }
        if(!controller.isConnected()) {
            if(eglView != null) {
                eglView.set(bgBitmap);
                frameSize.set(bgBitmap.getWidth(), bgBitmap.getHeight());
                eglView.setRotate(0);
                eglView.requestRender();
            }
        }
        // showRequest is false, so only the current grant is recorded and no dialog or request
        // appears.
        fineLocGranted = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2, false);
        {
            refreshCtrlViewType();
        }
        {
            boolean swCamBtnState = ctrlPanel.getSwCamBtnState();
            boolean mirrorBtnState = ctrlPanel.getMirrorBtnState();
            // Here the swap-camera button state is passed as imgRevert, while the frame and mirror
            // callbacks pass the low-resolution test instead.
            applyMirrorConfig(swCamBtnState, mirrorBtnState, mirrorBtnState);
            loadFlowVisibility(false);
        }
    }

    // Acts only for devices with command support; when the device's hv-cam state and the button
    // disagree, the button follows the device and the orientation is updated.
    public final void syncCtrlViewType() {
        int type = controller.getHvCamState();
        boolean typebtn = ctrlPanel.getHvCamBtnState();
        if(!controller.isCmdSupported()) {
            return;
        }
        if(type != (typebtn ? 1 : 0)) {
            ctrlPanel.setHvCamBtnState(type == 1);
            updateOrientation();
        }
    }
    public final void syncSceneMode() {
        if(ctrlPanel != null) {
            ctrlPanel.setSceneMode(controller.getSceneMode(0));
        }
    }
    // 0 idle, 1 switch sent and waiting for a settings reply, 2 after that reply triggered the
    // settings query.
    public int mHvCamSetUid = 0;
    // Set to 1 while a scene-support query is pending and cleared by the next settings reply.
    public int mSceneSetsUid = 0;
    public int mSceneSetmUid = 0;

    public final void updateHvCamVisibility() {
        ctrlPanel.setHvCamBtnVisb(controller.isUav() && controller.isCmdSupported());
    }
    public final void updateSceneCamVisibility() {
        ctrlPanel.setSceneCamVsb(controller.isUav() && controller.isSceneSupported());
    }

    @Override
    public void onDevInfoCbk(DeviceController.DevInfo info) {
        if(ctrlPanel == null) return;
        refreshCtrlViewType();
    }

    // The UAV panel layout is used for UAV-protocol devices and for UDP mode; then camera and
    // scene buttons are shown and synced for the device.
    public final void refreshCtrlViewType() {
        boolean useUavLayout = (controller.isUav() && controller.isUavProtocol()) || controller.isUdpMode();
        ctrlPanel.setViewType(useUavLayout ? lxCtrlView.ViewType.elxCtrlViewTypeUav
                : lxCtrlView.ViewType.elxCtrlViewTypeFld);
        updateHvCamVisibility();
        syncCtrlViewType();
        updateSceneCamVisibility();
        syncSceneMode();
    }

    @Override
    public void lxCtrlViewSclChangeCbk(lxBasicView gv, float v) {
        if(eglView == null) {
            return;
        }
        // Zoom from the panel goes straight to the GL view and is redrawn at once.
        eglView.setScale(v);
        eglView.requestRender();
    }

    @Override
    public void lxCtrlViewMirrorCbk(lxBasicView gv, boolean mirror) {
        applyMirrorState(mirror);
    }

    @Override
    public void lxCtrlViewSnapshotCbk(lxBasicView gv) {
        takeSnapshot();
    }

    // Slides the move view left by its own width into view and the control panel right by the same
    // amount, both over 200 ms.
    @Override
    public void lxCtrlViewMoreCbk(lxBasicView gv) {
        animateSlide(-mvView.getWidth(), 0, 200, mvView);
        animateSlide(mvView.getWidth(), 0, 200, ctrlPanel);
    }

    /**
     * 场景设置回调
     * @param gv
     */
    @Override
    public void lxCtrlViewSceneCbk(lxBasicView gv, int scene) {
        if(!controller.isConnected()) {
            AppUtil.showToast(this, getString(R.string.plsConnect));
            return;
        }
        if(!controller.isSceneSupported()) {
            mSceneSetsUid = 1;
            controller.querySceneMode();
            AppLog.log("NewControlActivity", "正在检测是否支持场景设置");
        } else {
            int mode = controller.getSceneMode(1);
            mSceneSetmUid = 1;
            controller.setSceneMode(mode);
        }
    }

    @Override
    public void onlx2bSliderValueChange(lx2bSlider v) {
    }

    // Selection works only while person follow is on and idle; state 1 then starts the background
    // loop's 1500 ms timeout.
    @Override
    public void onlxRectViewClickCbk(PointF pt) {
        if (prsnFlowOn && mFollowState == 0) {
            mFollowState = 1;
            controller.selectTarget(pt.x, pt.y);
        }
    }

    /**
     * VR 3D 回调
     * @param gv
     * @param vr3d
     */
    @Override
    public void lxCtrlViewVr3dCbk(lxBasicView gv, boolean vr3d) {
        // VR mode also sets the move view to split 1, and leaving it sets split 0.
        if (eglView != null) {
            eglView.setVr3d(vr3d);
            mvView.setSplit(vr3d ? 1 : 0);
        }
    }

    // Mirroring is recomputed from the panel for the current frame's resolution class, where a
    // short side under 320 counts as low.
    public final void applyMirrorState(boolean mirror) {
        if (eglView != null) {
            boolean isLow = Math.min(frameSize.x, frameSize.y) < 320;
            boolean mirrored = ctrlPanel.isMirrored(isLow);
            applyMirrorConfig(isLow, mirrored, mirrored);
            eglView.requestRender();
        }
    }

    // Stores the lock first, because updateOrientation reads it to choose the requested
    // orientation.
    public final void applyOrientationLock(boolean lock) {
        orientationCtrl.setLocked(lock);
        updateOrientation();
    }

    @Override
    public void lxCtrlViewOrientLockCbk(lxBasicView gv, boolean b) {
        applyOrientationLock(b);
    }

    // Number of fixed frames still to send while the on/off button is off.
    public int sendCounter = 10;
    // Hysteresis latch for the person-follow vertical correction in sendControlFrameBytes.
    public boolean mYHold = false;
    public boolean mFollowingPerson = false;

    // With upload true, visibility comes from the device's manual config, where a null config
    // counts as visible, and is saved to preferences. With false, the saved values are read,
    // defaulting to visible. The panel and move view are then updated.
    public final void loadFlowVisibility(boolean upload) {
        CommandData.Manual auto = controller.getManualConfig();
        boolean eHandFlow = auto != null && auto.handFlowHide != 0 ? false : true;
        boolean ePrsnFlow = auto != null && auto.prsnFlowHide != 0 ? false : true;
        if(upload) {
            Prefs.put(this, "eHandFlowVisbKey", eHandFlow);
            Prefs.put(this, "ePrsnFlowVisbKey", ePrsnFlow);
        }else {
            eHandFlow = (Boolean) Prefs.get(this, "eHandFlowVisbKey", Boolean.TRUE);
            ePrsnFlow = (Boolean) Prefs.get(this, "ePrsnFlowVisbKey", Boolean.TRUE);
        }
        if(ctrlPanel != null) {
            ctrlPanel.setHandFlowVisb(eHandFlow);
            ctrlPanel.setPrsnFlowVisb(ePrsnFlow);
            if(mvView != null) {
                mvView.updateFlowView(eHandFlow, ctrlPanel.getVr3DBtnState());
            }
        }

    }

    @Override
    public void onlxMvViewBackCbk(lxMvView e) {
        int split = mvView.getSplit();
        ctrlPanel.setSplitState(split == 1);
        animateSlide(mvView.getWidth(), 0, 200, mvView);
        animateSlide(-mvView.getWidth(), 0, 200, ctrlPanel);

    }

    // With device mirror support, bit 0 of getMirrorBits gives flipUpDown and bit 1 gives
    // flipLeftRight. The device flag is 1 only when imgRevert is false and exactly one of
    // orientation and flipUpDown is set. The view flips flipUpDown when orientation is set and
    // flipLeftRight when navImgMirror is set. Example: bits 1 with orientation true gives flag 0
    // and view flipUpDown false.
    public final void applyMirrorConfig(boolean imgRevert, boolean orientation, boolean navImgMirror) {
        if(controller.isConnected() && controller.isMirrorSupported()) {
            int dir = controller.getMirrorBits(!imgRevert);
            boolean flipUpDown = (dir & 1) != 0;
            boolean flipLeftRight = (dir & 2) != 0;

            controller.setMirrorFlag(!imgRevert && (orientation ? !flipUpDown : flipUpDown) ? 1 : 0);
            if(eglView != null) {
                if(orientation) {
                    flipUpDown = !flipUpDown;
                }
                if(navImgMirror) {
                    flipLeftRight = !flipLeftRight;
                }
                eglView.setMirror(flipUpDown, flipLeftRight);
            }
        }else {
            // Without device mirror support, the view flips exactly as requested and the flag is 1
            // only when imgRevert is false and orientation is true.
            controller.setMirrorFlag(!imgRevert && orientation ? 1 : 0);
            if(eglView != null) {
                eglView.setMirror(orientation, navImgMirror);
            }
        }

    }
    // Slides a view from its current place by the given offsets over the given time.
    public final void animateSlide(float toXDelta, float toYDelta, long durationMillis, View v) {
        AnimUtil.slide(0,toXDelta,0,toYDelta, durationMillis, v, null, null);
    }

    // Tracks whether a non-zero frame went out since the last all-zero frame in the off state.
    public boolean commandSent = true;

    public int pendingLevelA = 0;
    public int pendingLevelB = 0;

    // Recording is reset before leaving for the files screen.
    @Override
    public void lxCtrlViewFilesCbk(lxBasicView gv) {
        ctrlPanel.setRecordBtnState(false);
        startActivity(new Intent(this, FilesActivity.class));
    }

    // Stops the stream itself before finishing, so the device stops sending even before onPause
    // runs.
    @Override
    public void lxCtrlViewBackCbk(lxBasicView v) {
        ctrlPanel.setRecordBtnState(false);
        controller.stopStream();
        finish();
    }

    // Last display rotation used for auto content mode; -1 forces the first frame to apply it.
    public int lastRotation = -1;
    // Returns true only when the permission is already granted. With showRequest, a permission
    // asked before whose rationale the system no longer offers gets a dialog leading to app
    // settings. Otherwise the permission is marked as asked and requested. The first request
    // always goes to the system because the stored flag is still 0.
    public boolean requestPermission(String permission, int requestCode, boolean showRequest) {
        int check = PermissionUtil.checkPermission(this, permission);
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (showRequest) {
                int requested = readPermissionFlag(permission);
                if (!PermissionCompat.shouldShowRationale(this, permission)
                        && requested != 0) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.rwPermissionRqTip));
                    bld.setNegativeButton(getString(R.string.tip_YesBtn),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtil.openAppSettings(NewControlActivity.this);
                                }
                            });
                    // The negative button carries the yes text and opens settings, while the
                    // positive button carries the no text and only closes.
                    bld.setPositiveButton(getString(R.string.tip_NoBtn), null);
                    bld.create().show();
                } else {
                    if (requested == 0) saveRequestedFlag(permission, 1);
                    PermissionCompat.requestPermissions(this, new String[]{permission}, requestCode);
                }
            }
            return false;
        }else {
            return true;
        }
    }

    // Stores under the permission name with a fixed prefix, shared by all permissions this screen
    // asks for.
    public final void saveRequestedFlag(String per, int flag) {
        Prefs.put(this,"XXH-"+per,flag);
    }

    public final int readPermissionFlag(String per) {
        return (Integer) Prefs.get(this, "XXH-"+per, 0);
    }

    // The first granted entry sets the flag for its request code, 1 for storage and 2 for
    // location, and ends the scan; denials leave the flags unchanged.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for(int i=0;i< permissions.length;i++) {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 1:writeGranted = true;break;
                    case 2:fineLocGranted = true;break;
                }
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen sizes change with rotation, so every view is placed again for the new width and
        // height.
        layoutViews();
    }
}
