/*
 * Creates the checked exceptions used for reward-key checks. Each static method forwards to the
 * Companion instance, which builds a new exception with a fixed message for an empty key or an
 * over-long key.
 */
package jp.obnotia.sscore.rewardedad;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SSCoreRewardKeyException extends Exception {
    public static final Companion Companion = new Companion(null);

    public SSCoreRewardKeyException(String message) {
        super(message);
    }

    /**
     * Returns a new instance on every call and does not throw it; the caller decides whether to
     * throw.
     */
    public static final SSCoreRewardKeyException emptyValue() { return Companion.emptyValue(); }

    public static final SSCoreRewardKeyException tooLong() { return Companion.tooLong(); }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}

        public final SSCoreRewardKeyException emptyValue() {
            return new SSCoreRewardKeyException("The reward key must not be empty.");
        }

        public final SSCoreRewardKeyException tooLong() {
            return new SSCoreRewardKeyException("The length of the reward key must be less than 128.");
        }
    }
}
