package unnamed;

import com.lxProLib.lxPro;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor SDK's device link (the aircraft over its Wi-Fi). It keeps what it was
 * sent (control frames in sent, JSON commands in commands) and answers nothing by itself: whoever
 * plays the aircraft (a test) connects it and hands it frames, serial bytes, JSON commands, track
 * boxes and device info, which go to the callback that opened the link.
 */
public class SdkDevice {
    public enum CntState {Ed, Dis}

    /** The SDK's events, in the order the vendor's callback has them. */
    public interface Callback {
        void onState(SdkDevice sdk, CntState state);

        void onCmd(SdkDevice sdk, int code, String json);

        void onUavData(SdkDevice sdk, byte[] data);

        void onSerial(SdkDevice sdk, byte[] data);

        void onTrack(int code, CommandData.TrackBox box);

        void onDevInfo(DeviceController.DevInfo info);

        void onFrame(SdkDevice sdk, lxPro.lgFrameInFo frame);
    }

    public final List<byte[]> sent = new ArrayList<>();
    public final List<String> commands = new ArrayList<>();
    /** True while the aircraft answers on the network. */
    public boolean aircraftPresent = false;
    public boolean vertical = false;
    private Callback callback;
    private CntState status = CntState.Dis;
    private boolean previewing = false;

    public void open(Callback cb) {
        callback = cb;
    }

    public boolean isOpen() {
        return callback != null;
    }

    public CntState getStatus() {
        return status;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void startPreview() {
        previewing = status == CntState.Ed;
    }

    public void stopPreview() {
        previewing = false;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public synchronized boolean send(byte[] data) {
        return status == CntState.Ed && sent.add(data.clone());
    }

    public synchronized boolean command(String json) {
        return status == CntState.Ed && commands.add(json);
    }

    /** The app asks to connect or disconnect; connecting takes only while the aircraft answers. */
    public void link(boolean on) {
        setStatus(on && aircraftPresent ? CntState.Ed : CntState.Dis);
    }

    // The aircraft's side, played by a test.

    public void connect() {
        aircraftPresent = true;
        setStatus(CntState.Ed);
    }

    public void disconnect() {
        aircraftPresent = false;
        setStatus(CntState.Dis);
    }

    private void setStatus(CntState s) {
        if (s == status) return;
        status = s;
        if (s == CntState.Dis) previewing = false;
        if (callback != null) callback.onState(this, s);
    }

    public void frame(lxPro.lgFrameInFo frame) {
        if (previewing && callback != null) callback.onFrame(this, frame);
    }

    public void serial(byte[] data) {
        if (status == CntState.Ed && callback != null) callback.onSerial(this, data);
    }

    public void cmd(int code, String json) {
        if (status == CntState.Ed && callback != null) callback.onCmd(this, code, json);
    }

    public void track(int code, CommandData.TrackBox box) {
        if (status == CntState.Ed && callback != null) callback.onTrack(code, box);
    }

    public void devInfo(DeviceController.DevInfo info) {
        if (callback != null) callback.onDevInfo(info);
    }
}
