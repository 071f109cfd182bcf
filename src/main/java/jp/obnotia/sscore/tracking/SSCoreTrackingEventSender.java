/*
 * Sends a tracking event as an HTTP request built from the URL and method with a 15-second read
 * timeout, and reports the outcome to an optional listener: an empty Optional on success, or the
 * exception on failure. Errors from building the request are handled synchronously inside
 * sendEvent. Response outcomes arrive later in notifyResult through the HTTP client's callback.
 * When a logger is present, successes are logged at debug level and failures at error level, with
 * a sanitized message and the URL as context.
 */
package jp.obnotia.sscore.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;

import jp.obnotia.sscore.http.SSCoreHttp;
import jp.obnotia.sscore.http.SSCoreHttpClient;
import jp.obnotia.sscore.http.SSCoreHttpRequest;
import jp.obnotia.sscore.logger.SSCoreLog;
import jp.obnotia.sscore.logger.SSCoreLogContextValue;
import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

public final class SSCoreTrackingEventSender implements SSCoreTrackingEventSendable {
    /**
     * Always non-null after construction, because a missing client is replaced by a new default
     * one.
     */
    public final SSCoreHttpClient httpClient;

    /**
     * Null turns off all logging, but listener notification still happens.
     */
    @Nullable
    public final SSCoreLogger logger;

    public SSCoreTrackingEventSender() {
        this(null, null);
    }

    public SSCoreTrackingEventSender(@Nullable SSCoreLogger logger) {
        this(null, logger);
    }

    /**
     * Only the client gets a default. A null logger stays null.
     */
    public SSCoreTrackingEventSender(@Nullable SSCoreHttpClient httpClient,
                                     @Nullable SSCoreLogger logger) {
        this.httpClient = httpClient != null
                ? httpClient
                : SSCoreHttp.newClient();
        this.logger = logger;
    }

    @Override
    public void sendEvent(@NonNull String eventUrl,
                          @NonNull SSCoreHttpRequest.Method method,
                          @Nullable SSCoreTrackingEventCompletionListener onCompletion) {
        try {
            // If the builder rejects the URL or a parameter, no request is sent and the listener
            // is called before sendEvent returns.
            SSCoreHttpRequest request = new SSCoreHttpRequest.Builder(eventUrl)
                    .withMethod(method)
                    .withReadTimeout(SSCoreHttpRequest.Timeout.inSeconds(15))
                    .build();

            // The thread and timing of this callback are decided by the HTTP client, so the
            // listener may be called off the caller's thread.
            this.httpClient.request(request, (response) -> {
                notifyResult(eventUrl, onCompletion, response);
            });
        } catch (MalformedURLException | SSCoreHttpRequest.InvalidRequestParameterException e) {
            Exception errorException = e;
            SSCoreLogger logger = this.logger;
            if (logger != null) {
                // The class name is captured because the logged wrapper is an anonymous Exception
                // subclass, whose own name would otherwise show in the log.
                String className = errorException.getClass().getName();
                String sanitizedMessage = new SSCoreLog(errorException.getMessage()).sanitized();
                // Logs the original class name and stack trace with only the sanitized message.
                Exception loggedException = new Exception(sanitizedMessage) {
                    @Override
                    public String toString() {
                        // Makes the log line read as "original.ClassName: sanitized message".
                        return className + ": " + sanitizedMessage;
                    }
                };
                // The copied trace points the log at where the original exception was thrown, not
                // at this catch block.
                loggedException.setStackTrace(errorException.getStackTrace());
                logger.error("Tracking event failed", loggedException,
                        SSCoreLogContextValue.url(eventUrl));
            }

            if (onCompletion != null) {
                // The listener gets the original exception with its unsanitized message, not the
                // logged wrapper.
                onCompletion.onComplete(Optional.of(e));
            }
        }
    }

    /**
     * Success data in the result is ignored, and only success or failure is reported.
     */
    public final void notifyResult(@NonNull String eventUrl,
                                   @Nullable SSCoreTrackingEventCompletionListener onCompletion,
                                   Result result) {
        if (result.isSuccess()) {
            SSCoreLogger logger = this.logger;
            if (logger != null) {
                logger.debug("Tracking event succeeded",
                        SSCoreLogContextValue.url(eventUrl));
            }
            if (onCompletion != null) {
                onCompletion.onComplete(Optional.empty());
            }
        } else {
            // The result's error is taken as an Exception, and that same object, with its
            // unsanitized message, is what the listener receives below.
            Exception errorException = (Exception) result.error.forced();
            SSCoreLogger logger = this.logger;
            if (logger != null) {
                // Builds the same sanitized wrapper as the synchronous failure path in sendEvent,
                // so both failure sources log in the same shape.
                String className = errorException.getClass().getName();
                String sanitizedMessage = new SSCoreLog(errorException.getMessage()).sanitized();
                // Logs the original class name and stack trace with only the sanitized message.
                Exception loggedException = new Exception(sanitizedMessage) {
                    @Override
                    public String toString() {
                        return className + ": " + sanitizedMessage;
                    }
                };
                loggedException.setStackTrace(errorException.getStackTrace());
                logger.error("Tracking event failed", loggedException,
                        SSCoreLogContextValue.url(eventUrl));
            }
            if (onCompletion != null) {
                // Unlike the success path, this passes a present Optional, which is how the
                // listener tells the two outcomes apart.
                onCompletion.onComplete(Optional.of(errorException));
            }
        }
    }
}
