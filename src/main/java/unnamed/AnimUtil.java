package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.View;

public class AnimUtil {
    /**
     * Slides the view from its place plus (fromX, fromY) to its place plus (toX, toY) and leaves
     * it there, so it takes touches where it ends.
     */
    public static void slide(float fromX, float toX, float fromY, float toY, long millis, View view,
                             Animator.AnimatorListener listener, TimeInterpolator interpolator) {
        float x = view.getTranslationX();
        float y = view.getTranslationY();
        view.setTranslationX(x + fromX);
        view.setTranslationY(y + fromY);
        view.animate().translationX(x + toX).translationY(y + toY).setDuration(millis)
                .setListener(listener).setInterpolator(interpolator).start();
    }
}
