/*
 * Builds the privacy page from SetActivity.page, which supplies the black padded layout and the
 * title. It then puts the policy string, in white 16 sp text, inside a ScrollView below the title.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lcfld.app4drc.R;

import unnamed.AppInit;

/** The privacy policy: a title and the scrolling policy text. */
public class ActivityPrivacy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInit.init(this);
        LinearLayout root = SetActivity.page(this, getString(R.string.act_setting_Privacy));
        ScrollView scroll = new ScrollView(this);
        TextView textView = new TextView(this);
        textView.setText(R.string.privacyText);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        scroll.addView(textView);
        // Height 0 with weight 1 gives the scroll view all the height left under the title, so
        // long policy text scrolls instead of running off the screen.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
