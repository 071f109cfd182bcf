/*
 * Builds HouseVASTTrackingSender instances that send each given tracking URL as its own GET
 * request through an SSCoreTrackingEventSendable, in list order. Any failure a request reports
 * becomes a warning on the optional logger.
 */
package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.http.SSCoreHttpRequest
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.tracking.SSCoreTrackingEventSendable
import jp.obnotia.sscore.tracking.SSCoreTrackingEventSender
import jp.obnotia.sscore.type.Optional

object HouseVASTTrackingSenders {

    /**
     * The default sendable is an SSCoreTrackingEventSender built with two nulls, and there is no
     * logger, so failures go unreported unless a logger is passed.
     */
    fun default(
        sendable: SSCoreTrackingEventSendable = SSCoreTrackingEventSender(null, null),
        logger: SSCoreLogger? = null,
    ): HouseVASTTrackingSender = HouseVASTTrackingSender { urls ->
        sendEvents(sendable, logger, urls)
    }

    private fun sendEvents(
        sendable: SSCoreTrackingEventSendable,
        logger: SSCoreLogger?,
        urls: List<String>,
    ) {
        urls.forEach { url ->
            sendable.sendEvent(url, SSCoreHttpRequest.Method.GET) { error -> logRequestFailure(logger, error) }
        }
    }

    private fun logRequestFailure(logger: SSCoreLogger?, error: Optional<Exception>) {
        if (error.isPresent && logger != null) {
            // Only the exception's class name is logged, never the URL or the message.
            logger.warn("HouseVASTTracking: a tracking request failed. (${error.forced().javaClass.name})")
        }
    }
}
