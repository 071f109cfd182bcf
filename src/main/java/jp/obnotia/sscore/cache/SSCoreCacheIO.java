/*
 * Base for cache stores whose subclasses supply cache, writeCache, removeCache and
 * removeAllCaches; this class adds a read-and-remove helper and async wrappers. Each async call
 * builds its own single-thread executor, runs the matching synchronous method on it and returns
 * the Future. Write and remove failures come back as a failure Result inside the Future rather
 * than as a thrown exception.
 */
package jp.obnotia.sscore.cache;

import static jp.obnotia.sscore.logger.SSCoreLogger.DEFAULT;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

public abstract class SSCoreCacheIO implements Serializable {
    @NonNull
    public final Future<Optional<SSCoreCacheItem>> asyncCache(@NonNull String key) {
        // Calling shutdown right after submit still lets the submitted task run; it only refuses
        // new tasks, so the worker thread ends once the read finishes.
        ExecutorService singledata = Executors.newSingleThreadExecutor();
        try {
            return singledata.submit(() -> getCache(key));
        } finally {
            singledata.shutdown();
        }
    }

    @NonNull
    public final Future<Optional<SSCoreCacheItem>> asyncDropCache(@NonNull String key) {
        ExecutorService singledata = Executors.newSingleThreadExecutor();
        try {
            return singledata.submit(() -> getAndDropCache(key));
        } finally {
            singledata.shutdown();
        }
    }

    @NonNull
    public final Future<Result<Void, SSCoreCacheWritingException>> asyncRemoveAllCaches() {
        ExecutorService singledata = Executors.newSingleThreadExecutor();
        // Here the task shuts down its own executor in the helper's finally block, after the
        // removal completes.
        return singledata.submit(() -> removeAllCachesAndShutdown(singledata));
    }

    @NonNull
    public final Future<Result<Void, SSCoreCacheWritingException>> asyncRemoveCache(@NonNull String key) {
        ExecutorService singledata = Executors.newSingleThreadExecutor();
        return singledata.submit(() -> removeCacheAndShutdown(key, singledata));
    }

    @NonNull
    public final Future<Result<Void, SSCoreCacheWritingException>> asyncWriteCache(@NonNull SSCoreCacheItem cacheItem, @NonNull String key) {
        ExecutorService singledata = Executors.newSingleThreadExecutor();
        return singledata.submit(() -> writeCacheAndShutdown(cacheItem, key, singledata));
    }

    public abstract Optional<SSCoreCacheItem> cache(@NonNull String key);

    @NonNull
    public final Optional<SSCoreCacheItem> getAndDropCache(@NonNull String key) {
        return dropCache(key);
    }

    /**
     * The read and the removal are two separate subclass calls. The item is returned even when
     * removal fails, which is only logged, and nothing is removed when the read finds no item.
     */
    public final Optional<SSCoreCacheItem> dropCache(@NonNull String key) {
        Optional<SSCoreCacheItem> cache = cache(key);
        if (cache.isPresent()) {
            try {
                removeCache(key);
            } catch (SSCoreCacheWritingException exception) {
                DEFAULT.error("Failed to remove cache.", exception);
            }
        }
        return cache;
    }

    @NonNull
    public final Optional<SSCoreCacheItem> getCache(@NonNull String key) {
        return cache(key);
    }

    public abstract void removeAllCaches() throws SSCoreCacheWritingException;

    public abstract void removeCache(@NonNull String key) throws SSCoreCacheWritingException;

    public abstract void writeCache(@NonNull SSCoreCacheItem cacheItem, @NonNull String key) throws SSCoreCacheWritingException;

    /**
     * Turns a checked SSCoreCacheWritingException into a failure Result and shuts the passed
     * executor down in every case; the other two AndShutdown helpers follow the same pattern.
     */
    @NonNull
    public final Result<Void, SSCoreCacheWritingException> removeAllCachesAndShutdown(@NonNull ExecutorService service) {
        try {
            removeAllCaches();
            return Result.success();
        } catch (SSCoreCacheWritingException exception) {
            return Result.failure(exception);
        } finally {
            service.shutdown();
        }
    }

    @NonNull
    public final Result<Void, SSCoreCacheWritingException> removeCacheAndShutdown(@NonNull String key, @NonNull ExecutorService service) {
        try {
            removeCache(key);
            return Result.success();
        } catch (SSCoreCacheWritingException exception) {
            return Result.failure(exception);
        } finally {
            service.shutdown();
        }
    }

    @NonNull
    public final Result<Void, SSCoreCacheWritingException> writeCacheAndShutdown(@NonNull SSCoreCacheItem cacheItem, @NonNull String key, @NonNull ExecutorService service) {
        try {
            writeCache(cacheItem, key);
            return Result.success();
        } catch (SSCoreCacheWritingException exception) {
            return Result.failure(exception);
        } finally {
            service.shutdown();
        }
    }
}
