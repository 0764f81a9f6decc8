/*
 * Sets up the app at process start: it calls the SDK's nativeCreate, stores itself in appContext
 * and loads five sound effects into a shared SoundPool. Static fields hold time formats and log
 * paths shared across the app, and playSound plays a loaded sound by its small integer key.
 */
package com.renberio.camtechfpv;

import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.example.sdk.UAVSDK;
import com.lcfld.app4drc.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class MyApplication extends Application {

    public static int designWidth = 960;
    public static int designHeight = 540;

    public static SoundPool soundPool;
    public static SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.ENGLISH);
    public static SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    public static String logFilePath;
    public static String lastLogPath = null;
    public static HashMap soundIds = new HashMap();

    /**
     * snd must be one of the keys 1 to 5 added by loadSounds; any other key gets null from the
     * map, and unboxing it throws NullPointerException. Both volumes are 1, priority 0 and rate 1,
     * and loop is passed to SoundPool.play unchanged.
     */
    public static int playSound(int snd, int loop) {
        return soundPool.play((int) soundIds.get(snd), 1, 1, 0, loop, 1);
    }

    public void loadSounds() {
        // At most four streams play at once.
        int maxAudios = 4;
        SoundPool.Builder poolBuilder = new SoundPool.Builder();
        poolBuilder.setMaxStreams(maxAudios);
        AudioAttributes.Builder attrsBuilder = new AudioAttributes.Builder();
        attrsBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        poolBuilder.setAudioAttributes(attrsBuilder.build());
        soundPool = poolBuilder.build();
        soundIds.put(1, soundPool.load(this, R.raw.takephoto, 1));
        soundIds.put(2, soundPool.load(this, R.raw.button, 1));
        soundIds.put(3, soundPool.load(this, R.raw.btn_middle, 1));
        soundIds.put(4, soundPool.load(this, R.raw.recode_start, 1));
        soundIds.put(5, soundPool.load(this, R.raw.recode_stop, 1));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UAVSDK.getInstance().nativeCreate();
        appContext = this;
        loadSounds();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static Context appContext = null;
}
