package jp.obnotia.sscore.adrequest;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An exception of the non-rewarded ad client that carries an error code.
 */
public final class SSCoreNonRewardedAdClientException extends Exception {

    /**
     * Error code for a request that returned no data.
     */
    public static final int ERROR_CODE_NO_DATA = 1;

    public static final Companion Companion = new Companion(null);

    /**
     * Set once by the constructor; ERROR_CODE_NO_DATA is 1.
     */
    public final int errorCode;

    public SSCoreNonRewardedAdClientException(@NonNull String message, int errorCode) {
        // The code leads the message, e.g. code 1 and message "x" give "code: 1, message: x".
        super(("code: " + errorCode) + ", message: " + message);
        this.errorCode = errorCode;
    }

    /**
     * Retrieves the error code.
     * @return An error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}
    }
}
