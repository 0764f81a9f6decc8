// Stand-in for the vendor gesture library's overlay view (com.lgProLib.lxDrawView): a plain View.
package com.lgProLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class lxDrawView extends View {
    public lxDrawView(Context context) {
        super(context);
    }

    public lxDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
