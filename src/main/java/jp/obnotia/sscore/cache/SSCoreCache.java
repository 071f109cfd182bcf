package jp.obnotia.sscore.cache;

/**
 * The SDK's shared caches.
 */
public final class SSCoreCache {
    /** Items kept in memory, up to 1 MiB in all. */
    public static final SSCoreCacheIO IN_MEMORY = new InMemoryLruCache(1024 * 1024);

    private SSCoreCache() {
    }
}
