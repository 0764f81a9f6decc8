package unnamed;

public class UavListener {
}
