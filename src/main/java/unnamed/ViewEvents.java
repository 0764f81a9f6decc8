package unnamed;

public class ViewEvents {
    public interface Listener {
        void onViewEvent(ViewEvents event);
    }
}
