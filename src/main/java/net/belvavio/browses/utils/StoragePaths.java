package net.belvavio.browses.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Roots of the removable storage volumes (SD cards), such as "/storage/1234-5678".
 */
public class StoragePaths {
    public static String[] getStorageDirectories(Context context) {
        List<String> roots = new ArrayList<>();
        // One entry per mounted volume, the primary one first; an entry is null for a volume that
        // is not available.
        for (File dir : context.getExternalFilesDirs(null)) {
            // Each volume's app folder is ROOT/Android/data/PACKAGE/files; the primary volume is
            // not removable storage.
            if (dir == null || !Environment.isExternalStorageRemovable(dir)) continue;
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            // index > 0 keeps a non-empty root before "/Android/data/".
            if (index > 0) roots.add(path.substring(0, index));
        }
        // Empty when no removable volume is mounted.
        return roots.toArray(new String[0]);
    }
}
