// Stand-in for the vendor's OpenGL video renderer and recorder (com.lxProLib.lxEglView). It works on
// pixel arrays, not GL: each output pixel is looked up in the frame through the inverse of the
// picture's transform (so it draws the same under a host without real Canvas drawing). It cannot
// encode MP4: a recording is a Motion-JPEG stream (one JPEG per frame, back to back) written to the
// given path, whatever its extension.
package com.lxProLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public class lxEglView extends View {
    public interface SnapshotCbk {
        void onSnapshotCbk(int code, int width, int height, int bX, int bY, int sample, int[] pixels, String tag);
    }

    public interface GestureCbk {
        void lxEglViewTouchEvenCbk(lxEglView view, int event);
        void lxEglViewScaleChangeCbk(lxEglView view, int scale);
    }

    public GestureCbk mGestureCbk;
    public boolean bAutoRander;
    public int recMaxPixels = 4096 * 2160;

    private final Object lock = new Object(); // guards the frame, fps times and the recording
    private int[] frame; // ARGB pixels, fw x fh
    private int fw, fh;
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<Long>();
    private volatile float rotate, scale = 1f, minScale = 1f, maxScale = 1f, ripplePhase;
    private volatile boolean flipUpDown, flipLeftRight, follow, ripple;
    private volatile int contentMode, split;
    private OutputStream recOut;
    private int recW, recH;
    private long recStart;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    public lxEglView(Context context) {
        super(context);
        init(context);
    }

    public lxEglView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                setScale(scale * d.getScaleFactor());
                requestRender();
                GestureCbk cb = mGestureCbk;
                if (cb != null) {
                    cb.lxEglViewScaleChangeCbk(lxEglView.this, 1);
                }
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GestureCbk cb = mGestureCbk;
                if (cb != null) {
                    cb.lxEglViewTouchEvenCbk(lxEglView.this, 0);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }

    // ---- frames ----

    public void set(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        set(px, w, h);
    }

    // A raw RGBA frame, 4 bytes a pixel, row by row; a short buffer is dropped.
    public void set(byte[] buf, int w, int h) {
        if (buf == null || w <= 0 || h <= 0 || buf.length < w * h * 4) {
            return;
        }
        int[] px = new int[w * h];
        for (int i = 0, j = 0; i < px.length; i++, j += 4) {
            // video frames are opaque: the alpha byte is not used
            px[i] = 0xff000000 | (buf[j] & 0xff) << 16 | (buf[j + 1] & 0xff) << 8 | (buf[j + 2] & 0xff);
        }
        set(px, w, h);
    }

    private void set(int[] px, int w, int h) {
        synchronized (lock) {
            frame = px;
            fw = w;
            fh = h;
            long now = System.currentTimeMillis();
            frameTimes.addLast(now);
            pruneFps(now);
            if (recOut != null
                    && !bitmap(render(recW, recH), recW, recH).compress(Bitmap.CompressFormat.JPEG, 90, recOut)) {
                stopRecord(); // the file could not be written
            }
        }
        if (bAutoRander) {
            requestRender();
        }
    }

    private void pruneFps(long now) {
        while (!frameTimes.isEmpty() && now - frameTimes.peekFirst() >= 1000) {
            frameTimes.removeFirst();
        }
    }

    // Frames set in the last 1000 ms.
    public int getCurFps() {
        synchronized (lock) {
            pruneFps(System.currentTimeMillis());
            return frameTimes.size();
        }
    }

    public void requestRender() {
        postInvalidate();
    }

    // The stand-in draws on each set() and requestRender(), not on a timer, so the rate is not used.
    public void setRanderFps(int fps) {
    }

    // ---- transform ----

    public void setRotate(float degrees) {
        rotate = degrees;
    }

    public void setRotateDx(float d) {
        rotate = (rotate + d) % 360f;
    }

    // Flips on screen, after the rotation.
    public void setMirror(boolean flipUpDown, boolean flipLeftRight) {
        this.flipUpDown = flipUpDown;
        this.flipLeftRight = flipLeftRight;
    }

    public void setLimtScale(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setScale(float s) {
        scale = Math.max(minScale, Math.min(maxScale, s));
    }

    public float getScale() {
        return scale;
    }

    // 0 fit inside keeping aspect, 1 stretch, 2 fill keeping aspect (cropped).
    public void setContentMode(int mode) {
        contentMode = mode;
    }

    // While on, the picture is fitted inside at its real angle, so it stays inside as it turns.
    public void setbFollowContentMode(boolean b) {
        follow = b;
    }

    public void setVr3d(boolean on) {
        setSplit(on ? 1 : 0);
    }

    // 0 one picture, 1 two side by side, 2 a 2x2 grid.
    public void setSplit(int n) {
        split = n;
    }

    public void setWaterRipple(boolean on, float phase) {
        ripple = on;
        ripplePhase = phase;
    }

    // Size of the picture's bounding box once rotated; snap: only quarter turns count.
    private float[] rotatedSize(int bw, int bh, boolean snap) {
        double a = Math.toRadians(snap ? Math.round(rotate / 90f) * 90f : rotate);
        double c = Math.abs(Math.cos(a)), s = Math.abs(Math.sin(a));
        return new float[] {(float) (bw * c + bh * s), (float) (bw * s + bh * c)};
    }

    // One matrix from frame to output pixels: fit (sx, sy, at cx, cy) * mirror * rotation, about
    // the frame's centre.
    private Matrix place(float sx, float sy, float cx, float cy) {
        Matrix m = new Matrix();
        m.setTranslate(-fw / 2f, -fh / 2f);
        m.postRotate(rotate);
        m.postScale(flipLeftRight ? -sx : sx, flipUpDown ? -sy : sy);
        m.postTranslate(cx, cy);
        return m;
    }

    // Fills out (ow wide) inside [x0, x1) x [y0, y1) with the frame pixel that m puts there
    // (nearest); a ripple of amp shifts each row sideways by amp * sin(ripplePhase + y * freq).
    private void map(Matrix m, int[] out, int ow, int x0, int y0, int x1, int y1, float amp, float freq) {
        Matrix inv = new Matrix();
        if (!m.invert(inv)) {
            return;
        }
        float[] v = new float[9];
        inv.getValues(v);
        for (int y = y0; y < y1; y++) {
            float py = y + 0.5f;
            float dx = amp == 0 ? 0 : amp * (float) Math.sin(ripplePhase + py * freq);
            for (int x = x0; x < x1; x++) {
                float px = x + 0.5f - dx;
                int sx = (int) Math.floor(v[0] * px + v[1] * py + v[2]);
                int sy = (int) Math.floor(v[3] * px + v[4] * py + v[5]);
                if (sx >= 0 && sy >= 0 && sx < fw && sy < fh) {
                    out[y * ow + x] = frame[sy * fw + sx];
                }
            }
        }
    }

    private static int[] black(int n) {
        int[] px = new int[n];
        Arrays.fill(px, Color.BLACK);
        return px;
    }

    private static Bitmap bitmap(int[] px, int w, int h) {
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    // The picture as this view shows it (split, content mode, zoom, ripple); null before layout.
    public Bitmap getShownBitmap() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        int[] out = black(w * h);
        synchronized (lock) {
            if (frame != null) {
                int cols = split == 0 ? 1 : 2, rows = split == 2 ? 2 : 1;
                float cw = w / (float) cols, ch = h / (float) rows;
                float[] r = rotatedSize(fw, fh, !follow);
                float fx = cw / r[0], fy = ch / r[1];
                if (follow || contentMode == 0) {
                    fx = fy = Math.min(fx, fy);
                } else if (contentMode == 2) {
                    fx = fy = Math.max(fx, fy);
                }
                float amp = ripple ? w * 0.02f : 0, freq = (float) (Math.PI * 6 / Math.max(1f, ch));
                for (int j = 0; j < rows; j++) {
                    for (int i = 0; i < cols; i++) {
                        Matrix m = place(fx * scale, fy * scale, (i + 0.5f) * cw, (j + 0.5f) * ch);
                        map(m, out, w, Math.round(i * cw), Math.round(j * ch), Math.round((i + 1) * cw),
                                Math.round((j + 1) * ch), amp, freq);
                    }
                }
            }
        }
        return bitmap(out, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = getShownBitmap();
        if (b != null) {
            canvas.drawBitmap(b, 0, 0, null);
        }
    }

    // ---- snapshot ----

    // The frame with rotation and mirror, stretched to w x h (no zoom, no split), as pixels.
    // Caller holds the lock and has checked frame.
    private int[] render(int w, int h) {
        int[] out = black(w * h);
        float[] r = rotatedSize(fw, fh, false);
        map(place(w / r[0], h / r[1], w / 2f, h / 2f), out, w, 0, 0, w, h, 0, 0);
        return out;
    }

    // Writes the shown frame as a JPEG (quality 90) at path: 0 ok, -1 failure or no frame.
    public int snapshot(int w, int h, int sample, String path) {
        synchronized (lock) {
            if (frame == null || w <= 0 || h <= 0) {
                return -1;
            }
            Bitmap bmp = bitmap(render(w, h), w, h);
            OutputStream os = null;
            try {
                os = new FileOutputStream(path);
                return bmp.compress(Bitmap.CompressFormat.JPEG, 90, os) ? 0 : -1;
            } catch (IOException e) {
                return -1;
            } finally {
                close(os);
            }
        }
    }

    // Hands the shown frame, w x h ARGB pixels, to cb on this thread; code -1 and no pixels when
    // there is no frame.
    public int snapshot(int w, int h, int sample, String tag, SnapshotCbk cb) {
        int[] px = null;
        synchronized (lock) {
            if (frame != null && w > 0 && h > 0) {
                px = render(w, h);
            }
        }
        if (cb != null) {
            cb.onSnapshotCbk(px != null ? 0 : -1, w, h, 0, 0, sample, px, tag);
        }
        return px != null ? 0 : -1;
    }

    // ---- recording (Motion-JPEG, see the top) ----

    // -2 when the size is refused, -1 when path cannot be opened, else 0.
    public int startARecord(int w, int h, int recMode, String path, boolean b, Context ctx) {
        if (w <= 0 || h <= 0 || (long) w * h > recMaxPixels) {
            return -2;
        }
        synchronized (lock) {
            stopRecord();
            try {
                recOut = new BufferedOutputStream(new FileOutputStream(path));
            } catch (IOException e) {
                return -1;
            }
            recW = w;
            recH = h;
            recStart = System.currentTimeMillis();
            return 0;
        }
    }

    public int getRecState() {
        synchronized (lock) {
            return recOut != null ? 2 : 0;
        }
    }

    public long getRecTimeMs() {
        synchronized (lock) {
            return recOut != null ? System.currentTimeMillis() - recStart : 0;
        }
    }

    public void stopRecord() {
        synchronized (lock) {
            close(recOut);
            recOut = null;
        }
    }

    private static void close(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
