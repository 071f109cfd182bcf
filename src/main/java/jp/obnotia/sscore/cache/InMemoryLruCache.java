/*
 * Holds cache items in a lock-guarded map keyed by the raw key, each paired with the time it was
 * last read or written. Reads refresh that time and drop expired items. Writes add an entry and
 * then evict: first expired entries, then the least recently accessed alive ones, until their
 * total byte size falls below maxSize. Eviction runs only after a write.
 */
package jp.obnotia.sscore.cache;

import static jp.obnotia.sscore.logger.SSCoreLogger.DEFAULT;
import static jp.obnotia.sscore.logger.SSCoreLogger.DEVELOPMENT;

import androidx.annotation.NonNull;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import jp.obnotia.sscore.type.Optional;

final class InMemoryLruCache extends SSCoreCacheIO {
    /**
     * Byte limit compared against the summed sizeInBytes of alive entries; a total equal to the
     * limit still triggers eviction.
     */
    public final long maxSize;

    @NonNull
    public final ReentrantLock lock = new ReentrantLock();

    @NonNull
    public final HashMap<String, CacheItem> entries = new HashMap<>();

    public static final class CacheItem {
        public final SSCoreCacheItem item;
        /**
         * Replaced rather than changed on each access, since the field is final; eviction orders
         * entries by this date.
         */
        public final Date lastAccessed;

        public CacheItem(SSCoreCacheItem item, Date lastAccessed) {
            this.item = item;
            this.lastAccessed = lastAccessed;
        }
    }

    public InMemoryLruCache(long maxSize) {
        this.maxSize = maxSize;
    }

    @NonNull
    @Override
    public Optional<SSCoreCacheItem> cache(@NonNull String key) {
        lock.lock();
        try {
            CacheItem value = entries.get(key);
            if (value == null) {
                return Optional.empty();
            } else {
                DEFAULT.debug("Read the cache.");
                DEVELOPMENT.debug("Read the cache: " + value.item);
                // An expired item is removed but still returned for this call. A live one gets a
                // fresh CacheItem stamped with the current time, moving it to the back of the
                // eviction order.
                if (value.item.isExpired()) {
                    entries.remove(key);
                } else {
                    entries.put(key, new CacheItem(value.item, new Date()));
                }
                return Optional.of(value.item);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeAllCaches() {
        lock.lock();
        try {
            entries.clear();
            DEFAULT.debug("Removed all caches.");
            DEVELOPMENT.debug("Removed all caches.");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeCache(@NonNull String key) {
        lock.lock();
        try {
            entries.remove(key);
            DEFAULT.debug("Removed the cache.");
            DEVELOPMENT.debug("Removed the cache with " + key + " key.");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void writeCache(@NonNull SSCoreCacheItem cacheItem, @NonNull String key) {
        lock.lock();
        try {
            entries.put(key, new CacheItem(cacheItem, new Date()));
            DEFAULT.debug("Wrote the cache.");
            DEVELOPMENT.debug("Wrote the cache: " + cacheItem);
            evictIfNeeded();
        } finally {
            lock.unlock();
        }
    }

    public final void evictIfNeeded() {
        evictLeastRecent();
    }

    // Drops expired entries, then evicts the least recently accessed alive entries
    // while their total size is at or above the limit.
    public final void evictLeastRecent() {
        // Keys ordered oldest access first, taken as a list before any removal so the removals
        // below do not disturb the ordering.
        List<String> sortedKeys = entries.entrySet()
                        .stream()
                        .sorted(Comparator.comparing((Map.Entry<String, CacheItem> e) -> e.getValue().lastAccessed))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());

        sortedKeys.stream()
                .filter(this::isExpired)
                .forEach(entries::remove);

        // Runs after expired entries are gone, so their keys now count as not alive. Entries that
        // are neither expired nor alive stay in the map and are neither counted nor evicted.
        List<String> aliveKeys = sortedKeys.stream()
                .filter(this::isAlive)
                .collect(Collectors.toList());

        // With maxSize 100 and alive sizes 40, 30, 50 from oldest: the total of 120 is at least
        // 100, so the 40-byte entry is dropped, leaving 80, which stops the loop.
        while (totalSizeOf(aliveKeys) >= maxSize) {
            String entry = aliveKeys.remove(0);
            entries.remove(entry);
        }
    }

    public final long totalSizeOf(@NonNull List<String> entryKeys) {
        return sumSizeOf(entryKeys);
    }

    /**
     * Scans every map entry and keeps those whose key is in the list, so the cost grows with
     * entries times list length.
     */
    public final long sumSizeOf(@NonNull List<String> entryKeys) {
        return entries.entrySet()
                .stream()
                .filter(e -> entryKeys.contains(e.getKey()))
                .mapToLong(e -> e.getValue().item.sizeInBytes())
                .sum();
    }

    /**
     * A missing key counts as not alive, and a NullPointerException from a null item is treated
     * the same way.
     */
    public final boolean isAlive(@NonNull String key) {
        try {
            CacheItem entry = entries.get(key);
            if (entry == null) {
                return false;
            }
            return entry.item.isAlive();
        } catch (NullPointerException unused) {
            return false;
        }
    }

    public final boolean isExpired(String key) {
        try {
            CacheItem entry = entries.get(key);
            if (entry == null) {
                return false;
            }
            return entry.item.isExpired();
        } catch (NullPointerException unused) {
            return false;
        }
    }
}
