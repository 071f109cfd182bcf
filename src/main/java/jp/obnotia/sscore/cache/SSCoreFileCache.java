package jp.obnotia.sscore.cache;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The SDK's file cache, one for the app: items kept on disk in the app's cache directory.
 */
public final class SSCoreFileCache {
    private static SSCoreCacheIO instance;

    private SSCoreFileCache() {
    }

    @NonNull
    public static synchronized SSCoreCacheIO getInstance(@NonNull Context context) throws SSCoreCacheWritingException {
        if (instance == null) {
            instance = new DiskCache(context.getApplicationContext(), "SSCoreFileCache");
        }
        return instance;
    }
}
