package unnamed;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lxProLib.lxPro;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's view of the aircraft, one per process. It owns the link (SdkDevice) from init(),
 * answers from the last DevInfo the aircraft reported and hands the link's events to the screen's
 * listeners; an event with no listener is dropped. State, command, serial and device-info events
 * arrive on the main thread; frames and track boxes on the thread that brought them.
 */
public class DeviceController implements SdkDevice.Callback {
    private static final DeviceController instance = new DeviceController();

    public static DeviceController getInstance() {
        return instance;
    }

    public interface StateListener {
        void onSdkCntStateCbk(SdkDevice sdk, SdkDevice.CntState state);
    }

    public interface CmdListener {
        void onFldSdkCmdCbk(SdkDevice sdk, int code, String json);
    }

    public interface DataListener {
        void onUavDataCbk(SdkDevice sdk, byte[] data);

        void onUavSrlDataCbk(SdkDevice sdk, byte[] data);

        void onTrackBoxCbk(int code, CommandData.TrackBox box);

        void onDevInfoCbk(DevInfo info);
    }

    public interface FrameListener {
        void onFrameCbk(SdkDevice sdk, lxPro.lgFrameInFo info);
    }

    /** What the aircraft reports of itself; the defaults hold until it does. */
    public static class DevInfo {
        /** 1: the app flies it. */
        public int linkMode = 1;
        public boolean uav, uavProtocol, udpMode, cmdSupported, sceneSupported, mirrorSupported, handMode, devBusy;
        /** Bits 0-1 for the main camera, 2-3 for the other: 1 flips up-down, 2 left-right. */
        public int mirrorBits;
        /** 1: the portrait camera is on. */
        public int hvCamState;
        public int sceneMode, sceneCount = 1;
        /** The camera's own capture size; 0 when it has none and the frame's size is used. */
        public int captureWidth, captureHeight;
        public CommandData.Manual manual;
    }

    public StateListener stateListener;
    public CmdListener cmdListener;
    public DataListener dataListener;
    public FrameListener frameListener;
    public SdkDevice sdk = null;
    public DevInfo info = new DevInfo();
    /** Frames are handed on only while the screen is resumed. */
    public boolean screenActive = false;

    public void onCreate(Bundle savedInstanceState) {
        screenActive = false;
    }

    /** Opens the link; it stays open for the process. */
    public void init() {
        if (sdk == null) {
            sdk = new SdkDevice();
        }
        sdk.open(this);
    }

    public void onResume() {
        screenActive = true;
    }

    public void onPause() {
        screenActive = false;
    }

    public boolean isConnected() {
        return sdk != null && sdk.getStatus() == SdkDevice.CntState.Ed;
    }

    public boolean isRunning() {
        return sdk != null && sdk.isOpen();
    }

    public boolean isStreaming() {
        return sdk != null && sdk.isPreviewing();
    }

    public boolean isDevBusy() {
        return info.devBusy;
    }

    public int getLinkMode() {
        return info.linkMode;
    }

    public boolean isUav() {
        return info.uav;
    }

    public boolean isUavProtocol() {
        return info.uavProtocol;
    }

    public boolean isUdpMode() {
        return info.udpMode;
    }

    public boolean isCmdSupported() {
        return info.cmdSupported;
    }

    public boolean isSceneSupported() {
        return info.sceneSupported;
    }

    public boolean isMirrorSupported() {
        return info.mirrorSupported;
    }

    public int getMirrorBits(boolean mainCamera) {
        return mainCamera ? info.mirrorBits & 3 : (info.mirrorBits >> 2) & 3;
    }

    public boolean isHandMode() {
        return info.handMode;
    }

    public int getHvCamState() {
        return info.hvCamState;
    }

    /** step 0: the current scene mode; 1: the next one, wrapping. */
    public int getSceneMode(int step) {
        return (info.sceneMode + step) % Math.max(info.sceneCount, 1);
    }

    public CommandData.Manual getManualConfig() {
        return info.manual;
    }

    /**
     * The camera's capture size turned like the frame (frameW by frameH), or the frame's own size
     * when the camera has none; null when the frame has no size.
     */
    public Point getCaptureSize(int frameW, int frameH, boolean photo, boolean b) {
        if (frameW <= 0 || frameH <= 0) {
            return null;
        }
        int w = info.captureWidth, h = info.captureHeight;
        if (w <= 0 || h <= 0) {
            return new Point(frameW, frameH);
        }
        return (frameW > frameH) == (w > h) ? new Point(w, h) : new Point(h, w);
    }

    public boolean send(byte[] data) {
        return sdk != null && sdk.send(data);
    }

    /** Sends {"cmd": name, "args": [...]} over the link; true when the link took it. */
    public boolean command(String name, Object... args) {
        try {
            JSONObject o = new JSONObject().put(lxPro.lxCmd.keyCmd(), name).put("args", new JSONArray(args));
            return sdk != null && sdk.command(o.toString());
        } catch (Exception e) {
            return false;
        }
    }

    public void startStream() {
        if (sdk != null) sdk.startPreview();
    }

    public void stopStream() {
        if (sdk != null) sdk.stopPreview();
    }

    /** Asks the link to connect or disconnect. */
    public void setConnect(boolean connect) {
        if (sdk != null) sdk.link(connect);
    }

    public void setRecording(boolean recording) {
        command("record", recording ? 1 : 0);
    }

    public void onCapture(int count) {
        command("capture", count);
    }

    public void setMirrorFlag(int flag) {
        command("mirror", flag);
    }

    public boolean setHandFlow(boolean on) {
        return command("handFlow", on ? 1 : 0);
    }

    public boolean selectTarget(float x, float y) {
        return command("selectTarget", x, y);
    }

    public void stopFollow() {
        command("stopFollow");
    }

    public void switchHvCam() {
        command("switchHvCam", info.hvCamState == 1 ? 0 : 1);
    }

    public void querySettings() {
        command("querySettings");
    }

    public void querySceneMode() {
        command("queryScene");
    }

    public void setSceneMode(int mode) {
        command("setScene", mode);
    }

    public void setQrTest(int q1, int q2, int th1, int th2) {
        command("qrTest", q1, q2, th1, th2);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    @Override
    public void onState(SdkDevice sdk, SdkDevice.CntState state) {
        onMain(() -> {
            StateListener l = stateListener;
            if (l != null) l.onSdkCntStateCbk(sdk, state);
        });
    }

    @Override
    public void onCmd(SdkDevice sdk, int code, String json) {
        onMain(() -> {
            CmdListener l = cmdListener;
            if (l != null) l.onFldSdkCmdCbk(sdk, code, json);
        });
    }

    @Override
    public void onUavData(SdkDevice sdk, byte[] data) {
        onMain(() -> {
            DataListener l = dataListener;
            if (l != null) l.onUavDataCbk(sdk, data);
        });
    }

    @Override
    public void onSerial(SdkDevice sdk, byte[] data) {
        onMain(() -> {
            DataListener l = dataListener;
            if (l != null) l.onUavSrlDataCbk(sdk, data);
        });
    }

    @Override
    public void onTrack(int code, CommandData.TrackBox box) {
        DataListener l = dataListener;
        if (l != null) l.onTrackBoxCbk(code, box);
    }

    @Override
    public void onDevInfo(DevInfo devInfo) {
        info = devInfo;
        onMain(() -> {
            DataListener l = dataListener;
            if (l != null) l.onDevInfoCbk(devInfo);
        });
    }

    @Override
    public void onFrame(SdkDevice sdk, lxPro.lgFrameInFo frame) {
        FrameListener l = frameListener;
        if (l != null && screenActive) l.onFrameCbk(sdk, frame);
    }
}
