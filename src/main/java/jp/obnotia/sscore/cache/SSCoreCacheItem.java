/*
 * Stores a value together with an absolute expiry time in epoch milliseconds, fixed once in the
 * constructor. Callers check isExpired or isAlive against the current clock and read the value
 * through data. sizeInBytes measures the item by Java-serializing the whole item, data included.
 */
package jp.obnotia.sscore.cache;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import jp.obnotia.sscore.type.Optional;

/**
 * A cached value with its lifetime, counted from when the item is made.
 */
public final class SSCoreCacheItem implements Serializable {
    private final Object data;
    /**
     * The value is in epoch milliseconds. For example, an item made at 1,000,000 with
     * inSeconds(60) gets 1,000,000 + 60,000 = 1,060,000.
     */
    private final long expiresAt;

    public SSCoreCacheItem(@NonNull Object data, @NonNull DurationForCacheValidity validity) {
        this.data = data;
        this.expiresAt = System.currentTimeMillis() + validity.milliseconds;
    }

    @NonNull
    public Optional<Object> data() {
        return Optional.of(data);
    }

    public boolean isExpired() {
        // The test uses >=, so the item already counts as expired at the exact millisecond stored
        // in expiresAt.
        return System.currentTimeMillis() >= expiresAt;
    }

    public boolean isAlive() {
        return !isExpired();
    }

    /** The size of the item serialized; an item that can't be serialized counts as 0. */
    public long sizeInBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The whole item is written, data included. A data object that is not Serializable
            // throws NotSerializableException, which is an IOException, so the catch returns 0.
            out.writeObject(this);
        } catch (IOException e) {
            return 0;
        }
        return bytes.size();
    }

    @NonNull
    @Override
    public String toString() {
        return "SSCoreCacheItem { data: " + data + ", expiresAt: " + expiresAt + " }";
    }

    public static final class DurationForCacheValidity implements Serializable {
        public final long milliseconds;

        private DurationForCacheValidity(long milliseconds) {
            this.milliseconds = milliseconds;
        }

        @NonNull
        public static DurationForCacheValidity inSeconds(long seconds) {
            return new DurationForCacheValidity(seconds * 1000);
        }
    }
}
