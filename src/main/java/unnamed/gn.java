package unnamed;

public class gn {
}
