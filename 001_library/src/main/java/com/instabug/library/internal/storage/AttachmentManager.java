/*
 * Resolves the "attachments" folder inside the SDK's internal directory, creating both on demand,
 * and returns null when either cannot be made.
 */
package com.instabug.library.internal.storage;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * Where the SDK keeps its attachments.
 */
public final class AttachmentManager {

    private AttachmentManager() {
    }

    @Nullable
    public static File getAttachmentInternalDirectory(Context context) {
        File internal = DiskUtils.getInstabugInternalDirectory(context);
        if (internal == null) return null;
        File directory = new File(internal, "attachments");
        return directory.exists() || directory.mkdirs() ? directory : null;
    }
}
