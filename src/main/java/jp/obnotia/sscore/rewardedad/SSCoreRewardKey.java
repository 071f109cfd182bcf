/*
 * Wraps a reward key string, trimmed and limited to 1 to 128 characters, and holds a single
 * process-wide app user key that is read and written under a static lock.
 */
package jp.obnotia.sscore.rewardedad;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class SSCoreRewardKey {
    // lock で守られるアプリ内ユーザーキー（グローバル）
    public static SSCoreRewardKey appUserKey;
    public static final Companion Companion = new Companion(null);
    public static final Object lock = new Object();
    public final String value;

    /**
     * Both checks run on the trimmed text. For example, "  a  " is stored as "a", and a value of
     * only whitespace fails as empty.
     */
    public SSCoreRewardKey(String value) throws SSCoreRewardKeyException {
        String trimmed = StringsKt.trim((CharSequence) value).toString();
        if (trimmed.length() == 0) {
            throw SSCoreRewardKeyException.Companion.emptyValue();
        }
        if (trimmed.length() > 128) {
            throw SSCoreRewardKeyException.Companion.tooLong();
        }
        this.value = trimmed;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SSCoreRewardKey)) {
            return false;
        }
        // Equality and hashCode both use only the trimmed value, so keys built from "a" and " a"
        // are equal.
        return Objects.equals(value, ((SSCoreRewardKey) other).value);
    }

    public final String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    public static final SSCoreRewardKey getAppUserKey() {
        return Companion.getAppUserKey();
    }

    public static final void setAppUserKey(SSCoreRewardKey key) {
        Companion.setAppUserKey(key);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}

        /**
         * Reading under the setter's lock means a get made after a set on another thread sees the
         * new key.
         */
        public final SSCoreRewardKey getAppUserKey() {
            SSCoreRewardKey key;
            synchronized (SSCoreRewardKey.lock) {
                key = SSCoreRewardKey.appUserKey;
            }
            return key;
        }

        public final void setAppUserKey(SSCoreRewardKey key) {
            synchronized (SSCoreRewardKey.lock) {
                SSCoreRewardKey.appUserKey = key;
            }
        }
    }
}
