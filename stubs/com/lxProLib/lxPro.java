package com.lxProLib;

/**
 * Stand-in for the vendor's protocol library: the JSON keys and command ids of the device's
 * messages, and the frame that the link hands over.
 */
public class lxPro {
    public static class lxCmd {
        public static String keyCmd() {
            return "cmd";
        }
    }

    /** The device's own report: a photo was taken or recording changed on the aircraft. */
    public static class lgDevCbk {
        public static int getKId() {
            return 1;
        }

        public static String keyDevCbkPic() {
            return "pic";
        }

        public static String keyDevCbkRec() {
            return "rec";
        }
    }

    public static class lgStrSet {
        public static int getKId() {
            return 2;
        }
    }

    /** One video frame: FrameType 1 compressed (JPEG), 2 raw; W and H its size. */
    public static class lgFrameInFo {
        public int W, H, FrameType;
        public byte[] FrameBuf;
    }
}
