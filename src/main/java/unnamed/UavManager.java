package unnamed;

/** The launcher's view of the aircraft manager; the link itself is DeviceController's. */
public class UavManager {
    private static final UavManager instance = new UavManager();
    public Listener listener;

    public static UavManager getInstance() {
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** True while the aircraft is connected. */
    public boolean isConnected() {
        return DeviceController.getInstance().isConnected();
    }

    public interface Listener {
        void onEvent(UavEvent event, UavEvent.Data data);

        void onFrame(Frame frame);
    }

    public static class Frame {
    }
}
