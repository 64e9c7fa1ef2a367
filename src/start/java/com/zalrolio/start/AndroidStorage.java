package com.zalrolio.start;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * The host's part: an app's external files where Android keeps them,
 * STORAGE/Android/data/PACKAGE/files, where Robolectric leaves out the last folder.
 */
@Implements(className = "android.app.ContextImpl")
public class AndroidStorage extends ShadowContextImpl {

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File files = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        File dir = type == null ? files : new File(files, type);
        dir.mkdirs();
        return dir;
    }
}
