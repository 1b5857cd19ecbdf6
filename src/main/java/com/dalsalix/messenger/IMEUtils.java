package com.dalsalix.messenger;

import java.io.File;

public class IMEUtils {

    /**
     * The app's own folder on the external storage, ending in "/", created when missing; the
     * downloaded update and the group avatars are saved there.
     */
    public static String getAppStorageDir() {
        File dir = ApplicationC.appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = ApplicationC.appContext.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
