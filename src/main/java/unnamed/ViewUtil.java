package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ViewUtil {
    /**
     * Places a child of a FrameLayout at x, y (pixels from its parent's top left, negative
     * allowed) with size w by h.
     */
    public static void setBounds(double x, double y, double w, double h, View view) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) Math.round(w), (int) Math.round(h));
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = (int) Math.round(x);
        lp.topMargin = (int) Math.round(y);
        view.setLayoutParams(lp);
    }

    /** The pixel width of the view's text at its text size. */
    public static float getTextWidth(TextView view) {
        return view.getPaint().measureText(view.getText().toString());
    }
}
