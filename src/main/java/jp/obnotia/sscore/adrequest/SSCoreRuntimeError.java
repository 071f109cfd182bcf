package jp.obnotia.sscore.adrequest;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Errors that happen at runtime on the device.
 */
public abstract class SSCoreRuntimeError extends Exception {

    /**
     * The marker is ignored and only the message reaches Exception; every subclass passes null.
     */
    public SSCoreRuntimeError(String message, DefaultConstructorMarker marker) {
        super(message);
    }

    /**
     * The activity is finishing or destroyed.
     */
    public static final class ActivityDestroyedException extends SSCoreRuntimeError {
        public ActivityDestroyedException() {
            super("Activity is finishing or destroyed", null);
        }
    }

    /**
     * No network connection.
     */
    public static final class NoNetworkException extends SSCoreRuntimeError {
        public NoNetworkException() {
            super("No network connection", null);
        }
    }

    /**
     * Permission errors.
     * List missing permissions.
     */
    public static final class PermissionDeniedException extends SSCoreRuntimeError {
        public PermissionDeniedException(@NonNull String message) {
            // The given text follows a fixed prefix, e.g. "android.permission.INTERNET" gives
            // "Required permissions missing. android.permission.INTERNET".
            super("Required permissions missing. " + message, null);
        }
    }
}
