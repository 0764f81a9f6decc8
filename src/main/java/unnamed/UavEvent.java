package unnamed;

public class UavEvent {
    public static class Data {
    }
}
