package unnamed;

/**
 * The stick, trim and button state that the control screen sends every 50 ms, and its encoding.
 * Sticks and trims are 0..1 with 0.5 the centre; a channel byte is the stick on 0..255 (0x80 the
 * centre) plus the trim's offset, one unit a trim step of 1/64.
 */
public class ControlFrame {
    public float throttle = 0.5f, rudder = 0.5f, aileron = 0.5f, elevator = 0.5f;
    public float tTuning = 0.5f, rTuning = 0.5f, aTuning = 0.5f, eTuning = 0.5f;
    public boolean up, down, stop, roll, back, headless, gyoCheck, headlight, handFlow, personFollow;
    /** Speed level 0..2; PTZ 1 up, -1 down, 0 still. */
    public int speed = 1, ptzUpDn;

    static int channel(float stick, float trim) {
        int c = Math.round(stick * 255) + Math.round((trim - 0.5f) * 64);
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /** 0x66, aileron, elevator, throttle, rudder, flags, XOR of bytes 1 to 5, 0x99. */
    public byte[] toBytes() {
        int flags = (up ? 0x01 : 0) | (down ? 0x02 : 0) | (stop ? 0x04 : 0) | (roll ? 0x08 : 0)
                | (headless ? 0x10 : 0) | (gyoCheck ? 0x20 : 0) | ((speed & 3) << 6);
        return check(new byte[]{0x66, (byte) channel(aileron, aTuning), (byte) channel(elevator, eTuning),
                (byte) channel(throttle, tTuning), (byte) channel(rudder, rTuning), (byte) flags, 0, (byte) 0x99}, 0);
    }

    /**
     * The UAV protocol's frame: 0x66, its length, aileron, elevator, throttle, rudder, two flag
     * bytes, XOR of bytes 2 to 7, 0x99.
     */
    public byte[] toUavBytes() {
        int flags1 = (up ? 0x01 : 0) | (down ? 0x02 : 0) | (stop ? 0x04 : 0) | (roll ? 0x08 : 0)
                | (headless ? 0x10 : 0) | (gyoCheck ? 0x20 : 0) | (back ? 0x40 : 0) | (headlight ? 0x80 : 0);
        int flags2 = (speed & 3) | (handFlow ? 0x04 : 0) | (personFollow ? 0x08 : 0)
                | (ptzUpDn > 0 ? 0x10 : 0) | (ptzUpDn < 0 ? 0x20 : 0);
        return check(new byte[]{0x66, 10, (byte) channel(aileron, aTuning), (byte) channel(elevator, eTuning),
                (byte) channel(throttle, tTuning), (byte) channel(rudder, rTuning), (byte) flags1, (byte) flags2,
                0, (byte) 0x99}, 1);
    }

    /** Writes a flip into the aileron channel of a frame built by toBytes (isUav 0) or toUavBytes. */
    public void setXRoll(byte[] frame, byte value, int isUav) {
        frame[isUav != 0 ? 2 : 1] = value;
        check(frame, isUav);
    }

    /** Writes a flip into the elevator channel. */
    public void setYRoll(byte[] frame, byte value, int isUav) {
        frame[isUav != 0 ? 3 : 2] = value;
        check(frame, isUav);
    }

    /** The check byte, second to last: XOR of the channels and flags. */
    static byte[] check(byte[] frame, int isUav) {
        int x = 0;
        for (int i = isUav != 0 ? 2 : 1; i < frame.length - 2; i++) {
            x ^= frame[i];
        }
        frame[frame.length - 2] = (byte) x;
        return frame;
    }
}
