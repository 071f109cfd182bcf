package jp.obnotia.sscore.cache;

/**
 * A cache could not be written, removed or set up; the cause tells why.
 */
public final class SSCoreCacheWritingException extends Exception {
    public SSCoreCacheWritingException(Throwable cause) {
        super(cause);
    }
}
