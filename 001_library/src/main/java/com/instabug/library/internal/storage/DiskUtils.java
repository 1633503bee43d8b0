/*
 * Resolves the "sdk" folder under the app's files directory, creating it if absent, and returns
 * null when it neither exists nor can be created.
 */
package com.instabug.library.internal.storage;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * The SDK's own directory in the app's internal files.
 */
public final class DiskUtils {

    private DiskUtils() {
    }

    @Nullable
    public static File getInstabugInternalDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "sdk");
        return directory.exists() || directory.mkdirs() ? directory : null;
    }
}
