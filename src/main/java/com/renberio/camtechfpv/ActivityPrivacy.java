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
    public TextView titleView;
    public TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInit.init(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(pad, pad, pad, pad);

        titleView = new TextView(this);
        titleView.setText(R.string.act_setting_Privacy);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        titleView.setPadding(0, 0, 0, pad);
        root.addView(titleView);

        ScrollView scroll = new ScrollView(this);
        textView = new TextView(this);
        textView.setText(R.string.privacyText);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        scroll.addView(textView);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
