package unnamed;

/** What the aircraft reports: tracking boxes and its manual (per-model) configuration. */
public class CommandData {
    /** A tracked target's box; each edge is a fraction of the frame. */
    public static class TrackBox {
        public float left, top, right, bottom;

        public TrackBox(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /** The model's manual configuration; a nonzero hide flag hides that follow mode. */
    public static class Manual {
        public int handFlowHide;
        public int prsnFlowHide;

        /** The hide flags as bits: 1 hand flow, 2 person flow. */
        public long getDiyFlags() {
            return (handFlowHide != 0 ? 1 : 0) | (prsnFlowHide != 0 ? 2 : 0);
        }
    }
}
