package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class lo {
    /** Starts cls with the bundle's extras. */
    public static void a(Activity activity, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /** The pixel width of the view's text at its text size. */
    public static float c(TextView view) {
        return view.getPaint().measureText(view.getText().toString());
    }

    /** Closes the toast that AppUtil.showToast showed last. */
    public static void I() {
        if (AppUtil.toast != null) {
            AppUtil.toast.cancel();
            AppUtil.toast = null;
        }
    }
}
