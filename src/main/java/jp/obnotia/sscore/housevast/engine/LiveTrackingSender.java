/*
 * Fires VAST tracking beacons as fire-and-forget GET requests through a shared event sender.
 */
package jp.obnotia.sscore.housevast.engine;

import java.util.List;

import jp.obnotia.sscore.housevast.tracking.HouseVASTTrackingSender;
import jp.obnotia.sscore.http.SSCoreHttpRequest;
import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.tracking.SSCoreTrackingEventSender;

import kotlin.Lazy;
import kotlin.LazyKt;

/** トラッキング URL へ GET リクエストを送信する送信器。 */
public final class LiveTrackingSender implements HouseVASTTrackingSender {

    public static final LiveTrackingSender INSTANCE = new LiveTrackingSender();
    /**
     * Created on the first send and then reused by every later send, because the value is held in
     * a static field.
     */
    public static final Lazy<SSCoreTrackingEventSender> sender = LazyKt.lazy(() -> new SSCoreTrackingEventSender(SSCoreLogger.DEFAULT));

    @Override
    public void send(List<String> urls) {
        // Sends one GET with no body for each URL in list order; an empty list sends nothing.
        for(String url: urls)
            sender.getValue().sendEvent(url, SSCoreHttpRequest.Method.GET, null);
    }

}
