package unnamed;

/** The launcher's view of the aircraft manager; the link itself is DeviceController's. */
public class vo {
    private static final vo instance = new vo();
    public d listener;

    public static vo U() {
        return instance;
    }

    public void j(d listener) {
        this.listener = listener;
    }

    /** True while the aircraft is connected. */
    public boolean u() {
        return DeviceController.getInstance().isConnected();
    }

    public interface d {
        void d(no event, no.a data);

        void m(f frame);
    }

    public static class f {
    }
}
