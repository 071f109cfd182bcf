/*
 * Exception hierarchy for failures of a HouseVAST video ad, with one final subclass per kind and a
 * fixed short message for each. getVastErrorCode turns the runtime subclass into one of the
 * numeric VAST codes declared at the bottom. Some subclasses carry extra detail: Network has a
 * status code and a no-connection flag, and Playback and InvalidState have a detail string.
 */
package jp.obnotia.sscore.housevast;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class HouseVASTError extends Exception {
    public static final Companion Companion = new Companion(null);

    /**
     * When bit 2 of the mask is set, the cause is dropped to null; every subclass that calls this
     * form passes null as the cause anyway. The marker argument is never read.
     */
    public HouseVASTError(String detailMessage, Throwable cause, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(detailMessage, (mask & 2) != 0 ? null : cause, null);
    }

    /**
     * The marker argument only sets this signature apart and is never read.
     */
    public HouseVASTError(String detailMessage, Throwable cause, DefaultConstructorMarker defaultConstructorMarker) {
        super(detailMessage, cause);
    }

    /**
     * Tested in this order: Parse gives 100, NoInLine 303, MediaFileNotFound 403, ResourceLoad and
     * Network 401, Playback 405, and InvalidState, ActivityLaunch and AttachTimeout 900. A Network
     * error gives 401 whatever its status code.
     */
    public final int getVastErrorCode() {
        if (this instanceof Parse) {
            return 100;
        } else if (this instanceof NoInLine) {
            return VAST_ERROR_NO_ADS;
        } else if (this instanceof MediaFileNotFound) {
            return VAST_ERROR_MEDIA_FILE_NOT_SUPPORTED;
        } else {
            if (!(this instanceof ResourceLoad)) {
                if (!(this instanceof Network)) {
                    if (this instanceof Playback) {
                        return VAST_ERROR_MEDIA_FILE_DISPLAY;
                    }
                    if (!(this instanceof InvalidState)) {
                        if ((this instanceof ActivityLaunch) || (this instanceof AttachTimeout)) {
                            return VAST_ERROR_UNDEFINED;
                        }
                        // Reached only by a subclass outside the listed ones, so any new subclass
                        // must be added to this chain.
                        throw new NoWhenBranchMatchedException();
                    }
                    return VAST_ERROR_UNDEFINED;
                }
            }
            return VAST_ERROR_FILE_NOT_FOUND;
        }
    }

    public static final class AttachTimeout extends HouseVASTError {
        public AttachTimeout() {
            super("attach timeout", null, 2, null);
        }
    }

    public static final class ActivityLaunch extends HouseVASTError {
        public ActivityLaunch(Throwable cause) {
            super("activity launch", cause, null);
        }
    }

    public static final class ResourceLoad extends HouseVASTError {
        public ResourceLoad(Throwable cause) {
            super("resource", cause, null);
        }
    }

    public static final class Network extends HouseVASTError {
        /**
         * A boxed Integer, so it may hold null; getVastErrorCode ignores it.
         */
        public final boolean noConnection;
        public final Integer statusCode;

        public Network(Integer statusCode, boolean noConnection) {
            super("network", null, 2, null);
            this.statusCode = statusCode;
            this.noConnection = noConnection;
        }

        public final boolean getNoConnection() {
            return noConnection;
        }

        public final Integer getStatusCode() {
            return statusCode;
        }
    }

    public static final class MediaFileNotFound extends HouseVASTError {
        public MediaFileNotFound() {
            super("mediafile not found", null, 2, null);
        }
    }

    public static final class Playback extends HouseVASTError {
        public final String detail;

        public Playback(String detail) {
            super("playback", null, 2, null);
            this.detail = detail;
        }

        public final String getDetail() {
            return detail;
        }
    }

    public static final class InvalidState extends HouseVASTError {
        public final String detail;

        public InvalidState(String detail) {
            super("state", null, 2, null);
            this.detail = detail;
        }

        public final String getDetail() {
            return detail;
        }
    }

    public static final class Parse extends HouseVASTError {
        public Parse(Throwable cause) {
            super("parse", cause, null);
        }
    }

    public static final class NoInLine extends HouseVASTError {
        public NoInLine() {
            super("inline not found", null, 2, null);
        }
    }

    /**
     * Holds no state or methods; the public static Companion field is the only instance made here.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }

    /**
     * Parse returns the literal 100 instead of this constant; the two values agree.
     */
    public static final int VAST_ERROR_XML_PARSING = 100;
    public static final int VAST_ERROR_NO_ADS = 303;
    public static final int VAST_ERROR_MEDIA_FILE_NOT_SUPPORTED = 403;
    public static final int VAST_ERROR_FILE_NOT_FOUND = 401;
    public static final int VAST_ERROR_MEDIA_FILE_DISPLAY = 405;
    public static final int VAST_ERROR_UNDEFINED = 900;

}
