package unnamed;

public class no {
    public static class a {
    }
}
