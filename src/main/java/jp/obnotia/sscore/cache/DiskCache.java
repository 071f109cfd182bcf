/*
 * Persists cache items as Java-serialized files under an app cache directory, one file per key,
 * named by the key's lowercase SHA-1 hex digest. The constructor picks and creates the directory,
 * and reads, writes and removals rebuild the same hashed path under one lock. A read returns an
 * empty Optional on any I/O, class or hashing error. Writes, full clears and hashing failures
 * during removal throw SSCoreCacheWritingException.
 */
package jp.obnotia.sscore.cache;

import static jp.obnotia.sscore.logger.SSCoreLogger.DEFAULT;
import static jp.obnotia.sscore.logger.SSCoreLogger.DEVELOPMENT;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import jp.obnotia.sscore.type.Optional;

final class DiskCache extends SSCoreCacheIO {
    public final File cacheDir;
    /**
     * One reentrant lock per instance; every public operation holds it for its whole body,
     * including the expiry deletion inside a read.
     */
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Deletes children depth first, then the file itself. The non-short-circuit & keeps going
     * after a failure, and the result is true only if every delete succeeded.
     */
    public static boolean deleteRecursively(File file) {
        boolean res = true;
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File listFile : listFiles) {
                    res &= deleteRecursively(listFile);
                }
            }
        }
        return res & file.delete();
    }

    @NonNull
    public static String hashKey(@NonNull String key) throws NoSuchAlgorithmException {
        StringBuilder builder = new StringBuilder();
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(key.getBytes(StandardCharsets.UTF_8));

        byte[] bArr = digest.digest();
        for (byte b : bArr) {
            // Each of the 20 digest bytes becomes two hex digits, giving a 40-character name that
            // %02X makes uppercase and the return lowercases, so a key always maps to the same
            // file.
            builder.append(String.format("%02X", b));
        }
        return builder.toString().toLowerCase(Locale.US);
    }

    public DiskCache(@NonNull Context appContext, @NonNull String directory) throws SSCoreCacheWritingException {
        String externalStorageState = Environment.getExternalStorageState();
        File pathDir;
        // "mounted" is the state string for usable external storage; only then is the external
        // cache directory used, otherwise the internal one.
        if ("mounted".equals(externalStorageState)) {
            pathDir = appContext.getExternalCacheDir();
        } else {
            pathDir = appContext.getCacheDir();
        }
        // getExternalCacheDir can return null even when storage is mounted, so a missing directory
        // becomes a writing exception at construction.
        if (pathDir == null) {
            Exception e = new Exception("Cache directory not found.");
            throw new SSCoreCacheWritingException(e);
        }
        try {
            // The directory argument is hashed too, turning any caller-chosen name into a
            // fixed-length hex folder name under the chosen cache directory.
            File dir = new File(pathDir, "jp.obnotia.sscore." + hashKey(directory));
            cacheDir = dir;
            // An existing directory is reused as is; mkdirs also creates missing parents, and
            // construction throws only when neither holds.
            if (dir.exists() || dir.mkdirs()) {
                return;
            }
            Exception e = new Exception("Failed to create cache directory.");
            throw new SSCoreCacheWritingException(e);
        } catch (NoSuchAlgorithmException exception) {
            throw new SSCoreCacheWritingException(exception);
        }
    }

    @NonNull
    @Override
    public Optional<SSCoreCacheItem> cache(@NonNull String key) {
        ObjectInputStream ois = null;
        lock.lock();
        try {
            File file = getCacheFile(key);
            // A missing file raises FileNotFoundException, an IOException, which the catch below
            // turns into an empty Optional, so a miss and an unreadable file look the same to
            // callers.
            FileInputStream in = new FileInputStream(file);
            // If the stream header cannot be read, ois is still null and the finally block closes
            // nothing, so the raw stream is closed here before rethrowing.
            try {
                ois = new ObjectInputStream(in);
            } catch (IOException exception) {
                in.close();
                throw exception;
            }
            SSCoreCacheItem item = (SSCoreCacheItem) ois.readObject();
            DEFAULT.debug("Read the cache.");
            DEVELOPMENT.debug("Read the cache: " + file);
            // An expired item has its file deleted but is still returned this once; the next read
            // of the key is a miss.
            if (item.isExpired()) {
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception exception) {
                        DEFAULT.error("Failed to remove expired cache: " + exception);
                        DEVELOPMENT.error("Failed to remove expired cache with " + key + " key: " + exception);
                    }
                }
            }
            return Optional.of(item);
        } catch (NoSuchAlgorithmException | IOException | ClassNotFoundException exception) {
            DEFAULT.error("Failed to read the cache: " + exception);
            DEVELOPMENT.error("Failed to read the cache with " + key + " key: " + exception);
            return Optional.empty();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException exception) {
                    DEFAULT.error("Failed to close the cache file: " + exception);
                }
            }
            lock.unlock();
        }
    }

    @Override
    public void removeAllCaches() throws SSCoreCacheWritingException {
        lock.lock();
        try {
            if (!cacheDir.exists()) {
                DEFAULT.debug("Cache directory is already removed.");
                return;
            }
            // Removes the directory itself as well as every cached file; a partial failure leaves
            // some files behind and throws.
            if (deleteRecursively(cacheDir)) {
                DEFAULT.debug("Removed all caches.");
                DEVELOPMENT.debug("Removed all caches: " + cacheDir);
                return;
            }
            DEFAULT.error("Failed to remove all caches.");
            DEVELOPMENT.error("Failed to remove " + cacheDir);
            Exception e = new Exception("Failed to remove all caches.");
            throw new SSCoreCacheWritingException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeCache(@NonNull String key) throws SSCoreCacheWritingException {
        lock.lock();
        try {
            File file = new File(cacheDir, hashKey(key));
            // A missing file and a failed delete are logged alike and do not throw; only a hashing
            // failure becomes an exception.
            if (file.exists() && file.delete()) {
                DEFAULT.debug("Removed the cache.");
                DEVELOPMENT.debug("Removed the cache: " + file);
                return;
            }
            DEFAULT.error("The cache is already removed. Or failed to remove.");
            DEVELOPMENT.error("The cache is already removed. Or failed to remove: " + file);
        } catch (NoSuchAlgorithmException exception) {
            DEFAULT.error("Failed to remove the cache: " + exception);
            DEVELOPMENT.error("Failed to remove the cache with " + key + " key: " + exception);
            throw new SSCoreCacheWritingException(exception);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void writeCache(@NonNull SSCoreCacheItem cacheItem, @NonNull String key) throws SSCoreCacheWritingException {
        ObjectOutputStream oos = null;
        lock.lock();
        try {
            // FileOutputStream truncates an existing file, so writing an existing key replaces its
            // previous item.
            File file = new File(cacheDir, hashKey(key));
            FileOutputStream out = new FileOutputStream(file);
            try {
                // As in cache(), the raw stream is closed here because oos stays null if writing
                // the header fails.
                oos = new ObjectOutputStream(out);
            } catch (IOException exception) {
                out.close();
                throw exception;
            }
            oos.writeObject(cacheItem);
            DEFAULT.debug("Wrote the cache.");
            DEVELOPMENT.debug("Wrote the cache: " + file);
        } catch (NoSuchAlgorithmException | IOException exception) {
            DEFAULT.error("Failed to write the cache: " + exception);
            DEVELOPMENT.error("Failed to write the cache with " + key + " key: " + exception);
            // An item whose object graph is not Serializable fails with NotSerializableException,
            // an IOException, and surfaces as this exception.
            throw new SSCoreCacheWritingException(exception);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException exception) {
                    DEFAULT.error("Failed to close the cache file: " + exception);
                }
            }
            lock.unlock();
        }
    }

    /**
     * Gives the same path that removeCache and writeCache build inline, so all three address one
     * file per key.
     */
    @NonNull
    public final File getCacheFile(@NonNull String key) throws NoSuchAlgorithmException {
        return new File(cacheDir, hashKey(key));
    }
}
