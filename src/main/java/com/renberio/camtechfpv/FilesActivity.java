/*
 * Lists the photo and video files found in two media folders and shows one of them full screen
 * when it is tapped. onResume rescans both folders into the shared files list, sorts it and tells
 * the adapter, and the adapter builds each row from that same list. A tap either decodes the photo
 * into an ImageView or starts the VideoView. Both views sit above the list in one FrameLayout and
 * stay hidden until used. closeOverlay hides whichever is showing, and the back button and a tap
 * on the photo both call it.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lcfld.app4drc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AppInit;
import unnamed.StorageUtil;

/** The saved photos and videos, newest first. A tap shows a photo or plays a video full screen. */
public class FilesActivity extends Activity {
    /**
     * Read by the adapter and the click listener by index, so it must only change on the main
     * thread, followed by notifyDataSetChanged.
     */
    public ListView listView;
    public List<File> files = new ArrayList<File>();
    public ImageView photoView;
    public VideoView videoView;
    private BaseAdapter adapter;
    /**
     * 8 dp converted to pixels; it sets row padding and the thumbnail box of 12 by 8 pads (96 by
     * 64 dp).
     */
    private int pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInit.init(this);
        pad = (int) (8 * getResources().getDisplayMetrics().density);
        FrameLayout root = new FrameLayout(this);
        LinearLayout page = SetActivity.page(this, getString(R.string.files_title));

        listView = new ListView(this);
        // getView builds a new row from makeRow for every position it is asked for, so row
        // contents always match the current list.
        adapter = new BaseAdapter() {
            public int getCount() { return files.size(); }
            public Object getItem(int i) { return files.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convertView, ViewGroup parent) {
                return makeRow(files.get(i));
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                open(files.get(i));
            }
        });
        page.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page);

        // The video and photo views are added after the page, so they draw over it and fill the
        // whole frame when visible.
        videoView = new VideoView(this);
        videoView.setVisibility(View.GONE);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Added last, so a visible photo covers the video view as well and takes the tap that
        // closes it.
        photoView = new ImageView(this);
        photoView.setBackgroundColor(Color.BLACK);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setVisibility(View.GONE);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
            }
        });
        root.addView(photoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescanned on each resume, so files saved while the screen was away appear when it
        // returns.
        files.clear();
        addFiles(StorageUtil.getMediaDir(this, "4DRC Air PIC"), ".jpg");
        addFiles(StorageUtil.getMediaDir(this, "4DRC Air REC"), ".mp4");
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newest first; files with equal times fall back to reverse name order, so "b.jpg"
                // comes before "a.jpg".
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : b.getName().compareTo(a.getName());
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open photo or video; only when none is open does the
        // screen finish.
        if (!closeOverlay()) {
            super.onBackPressed();
        }
    }

    private void addFiles(String dir, String ext) {
        File[] list = new File(dir).listFiles();
        // listFiles returns null when the folder is missing or cannot be read; the list then
        // simply gets nothing from it.
        if (list == null) return;
        for (File f : list) {
            // The name is lower-cased first, so "IMG1.JPG" matches ".jpg".
            if (f.isFile() && f.getName().toLowerCase().endsWith(ext)) files.add(f);
        }
    }

    private static boolean isVideo(File f) {
        return f.getName().toLowerCase().endsWith(".mp4");
    }

    // A row: the video's thumbnail when it has one, then the name and kind.
    private View makeRow(File f) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, pad, 0, pad);
        // The thumbnail is a file beside the video with ".pic" appended, such as "clip.mp4.pic";
        // photos get no thumbnail.
        File pic = new File(f.getPath() + ".pic");
        if (isVideo(f) && pic.isFile()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, one sixteenth of the pixels, which is
            // enough for the small box.
            o.inSampleSize = 4;
            ImageView thumb = new ImageView(this);
            thumb.setImageBitmap(BitmapFactory.decodeFile(pic.getPath(), o));
            thumb.setAdjustViewBounds(true);
            row.addView(thumb, new LinearLayout.LayoutParams(pad * 12, pad * 8));
        }
        TextView text = new TextView(this);
        text.setText(f.getName() + "  (" + (isVideo(f) ? "video" : "photo") + ")");
        text.setTextColor(Color.WHITE);
        text.setTextSize(16);
        text.setPadding(pad, 0, 0, 0);
        row.addView(text);
        return row;
    }

    private void open(File f) {
        if (isVideo(f)) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(f.getAbsolutePath());
            videoView.start();
        } else {
            // The photo is decoded at full size, without a sample size.
            photoView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
            photoView.setVisibility(View.VISIBLE);
        }
    }

    // Closes the photo or video overlay; false when none was open.
    private boolean closeOverlay() {
        // The photo is checked first; each call closes one view.
        if (photoView.getVisibility() == View.VISIBLE) {
            photoView.setVisibility(View.GONE);
            // Drops the bitmap so it is not held while hidden.
            photoView.setImageDrawable(null);
            return true;
        }
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
