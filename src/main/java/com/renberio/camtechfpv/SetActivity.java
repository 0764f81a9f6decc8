/*
 * Builds the settings page on the shared page layout: a switch for the frame-rate text and an
 * underlined entry that opens ActivityPrivacy. The switch starts from the "bShowFpsText"
 * preference (false when unset) and writes each change back at once. page is also used by
 * ActivityPrivacy and FilesActivity so that every page gets the same black background and title.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lcfld.app4drc.R;

import unnamed.AppInit;
import unnamed.Prefs;

/** Settings: the frame-rate text switch and the way to the privacy policy. */
public class SetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInit.init(this);
        LinearLayout root = page(this, getString(R.string.act_setting_title));
        // Reuses the page's padding (16 dp) so the rows are spaced like the page edge.
        int pad = root.getPaddingTop();

        Switch fpsSwitch = new Switch(this);
        fpsSwitch.setText(R.string.act_setting_showFps);
        fpsSwitch.setTextColor(Color.WHITE);
        fpsSwitch.setTextSize(18);
        fpsSwitch.setPadding(0, pad, 0, pad);
        fpsSwitch.setChecked((Boolean) Prefs.get(this, "bShowFpsText", Boolean.FALSE));
        fpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Saved on each change; whatever reads "bShowFpsText" picks the new value up from
                // Prefs.
                Prefs.put(SetActivity.this, "bShowFpsText", checked);
            }
        });
        root.addView(fpsSwitch, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView privacyEntry = new TextView(this);
        privacyEntry.setText(R.string.act_setting_Privacy);
        // Light blue plus the underline flag makes the entry look like a link.
        privacyEntry.setTextColor(Color.rgb(0x66, 0xB3, 0xFF));
        privacyEntry.setTextSize(18);
        privacyEntry.setPaintFlags(privacyEntry.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyEntry.setPadding(0, pad, 0, pad);
        privacyEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SetActivity.this, ActivityPrivacy.class));
            }
        });
        root.addView(privacyEntry);
        setContentView(root);
    }

    /** A black page padded 16 dp with a white title on top; the caller adds the rest below it. */
    public static LinearLayout page(Activity a, CharSequence title) {
        // 16 dp in pixels; for example, a density of 2.0 gives 32 px on every side and under the
        // title.
        int pad = (int) (16 * a.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(a);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        // Only bottom padding on the title keeps the gap between it and the caller's views.
        titleView.setPadding(0, 0, 0, pad);
        root.addView(titleView);
        return root;
    }
}
