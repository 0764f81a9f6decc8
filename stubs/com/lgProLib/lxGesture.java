// Stand-in for the vendor's gesture-recognition model (com.lgProLib.lxGesture). No model here:
// a plain colour rule. A pixel is "red" when R > 180, G < 90, B < 90 and "green" when G > 180,
// R < 90, B < 90. When at least 20% of the pixels are red the result is one box of class 2 (palm),
// else when at least 20% are green one box of class 3 (YES); score is that share and the box is
// the bounding box of those pixels (in pixels). Otherwise the list is empty.
package com.lgProLib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class lxGesture {
    public static class lxBox {
        public int classname;
        public float score;
        public float x0, y0, x1, y1;

        public String getClasName() {
            return classname == 2 ? "palm" : classname == 3 ? "yes" : "";
        }
    }

    public lxGesture(Context context) {}

    // pixels are ARGB, row by row; mode is unused.
    public List<lxBox> Detect(int[] pixels, int w, int h, boolean mode) {
        List<lxBox> out = new ArrayList<lxBox>();
        int n = Math.min(pixels.length, w * h);
        if (n <= 0) {
            return out;
        }
        int[] cnt = new int[2];
        int[][] bb = {{w, h, -1, -1}, {w, h, -1, -1}};
        for (int i = 0; i < n; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            int k = (r > 180 && g < 90 && b < 90) ? 0 : (g > 180 && r < 90 && b < 90) ? 1 : -1;
            if (k < 0) {
                continue;
            }
            int x = i % w, y = i / w;
            cnt[k]++;
            int[] q = bb[k];
            q[0] = Math.min(q[0], x);
            q[1] = Math.min(q[1], y);
            q[2] = Math.max(q[2], x);
            q[3] = Math.max(q[3], y);
        }
        for (int k = 0; k < 2; k++) {
            float share = cnt[k] / (float) n;
            if (share >= 0.2f) {
                lxBox box = new lxBox();
                box.classname = k == 0 ? 2 : 3;
                box.score = share;
                box.x0 = bb[k][0];
                box.y0 = bb[k][1];
                box.x1 = bb[k][2] + 1;
                box.y1 = bb[k][3] + 1;
                out.add(box);
                break;
            }
        }
        return out;
    }
}
