package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {
    /** The folder that photos or videos go to: folderName in the app's pictures folder. */
    public static String getMediaDir(Context context, String folderName) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, folderName).getAbsolutePath();
    }

    public static boolean makeDirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
