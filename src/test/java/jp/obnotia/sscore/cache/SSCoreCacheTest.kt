/*
 * Runs one scenario against both cache implementations and checks the memory cache's size-bounded
 * eviction. keepsAndExpires makes the same writes and reads on any SSCoreCacheIO, so the in-memory
 * LRU cache and the file cache must follow the same expiry rules. The disk part then reads through
 * a separate DiskCache to show the entry reached storage, and clears everything. The eviction test
 * sizes the memory cache at three items of the same measured size.
 */
package jp.obnotia.sscore.cache

import android.app.Application
import jp.obnotia.sscore.SdkTestHost.app
import jp.obnotia.sscore.cache.SSCoreCacheItem.DurationForCacheValidity.inSeconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SSCoreCacheTest {
    /** A live item stays; an expired one is never read alive, and is gone after a read at the latest. */
    private fun keepsAndExpires(cache: SSCoreCacheIO) {
        cache.writeCache(SSCoreCacheItem("live", inSeconds(60)), "a")
        // A zero-second lifetime, so the item is already expired when it is read back.
        cache.writeCache(SSCoreCacheItem("old", inSeconds(0)), "b")
        assertEquals("live", cache.cache("a").forced().data().forced())
        // Read twice in a row: reading a live item must not use it up.
        assertEquals("live", cache.cache("a").forced().data().forced())
        // maybe() gives null for an absent entry, and the elvis turns that into not alive, so both
        // outcomes pass here; the next line demands that the entry be gone.
        assertFalse(cache.cache("b").maybe()?.isAlive ?: false)
        assertTrue(cache.cache("b").isEmpty)
        assertEquals("live", cache.dropCache("a").forced().data().forced())
        assertTrue(cache.cache("a").isEmpty)
    }

    @Test
    fun memoryAndDiskCachesKeepItemsForTheirLifetime() {
        keepsAndExpires(InMemoryLruCache(1024 * 1024))
        val disk = SSCoreFileCache.getInstance(app)
        keepsAndExpires(disk)
        disk.writeCache(SSCoreCacheItem("kept", inSeconds(60)), "c")
        // A new DiskCache under the same name finds the entry, so the write went through to
        // storage.
        assertEquals("kept", DiskCache(app, "SSCoreFileCache").cache("c").forced().data().forced())
        disk.removeAllCaches()
        assertTrue(disk.cache("c").isEmpty)
    }

    @Test
    fun theMemoryCacheDropsTheLeastRecentlyReadBeyondItsSize() {
        val size = SSCoreCacheItem("x".repeat(100), inSeconds(60)).sizeInBytes()
        // Every item holds 100 characters, so the capacity is three of this measured size; the
        // test expects writing c to evict one entry.
        val cache = InMemoryLruCache(size * 3)
        for (key in listOf("a", "b")) cache.writeCache(SSCoreCacheItem(key.repeat(100), inSeconds(60)), key)
        // The pause gives the read of a a later clock time than both writes.
        Thread.sleep(5)
        // Reading a refreshes it, which leaves b as the least recently read and the one dropped.
        cache.cache("a")
        cache.writeCache(SSCoreCacheItem("c".repeat(100), inSeconds(60)), "c")
        assertFalse(cache.cache("b").isPresent)
        assertTrue(cache.cache("a").isPresent && cache.cache("c").isPresent)
    }
}
