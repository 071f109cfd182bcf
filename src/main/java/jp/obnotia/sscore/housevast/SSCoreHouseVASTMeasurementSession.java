/*
 * Measurement session for one ad view; it is told of the start with duration and mute state, video
 * events, obstructing views, load with impression, and the finish.
 */
package jp.obnotia.sscore.housevast;

import android.view.View;

import jp.obnotia.sscore.video.base.SSCoreObstructionViewType;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface SSCoreHouseVASTMeasurementSession {

    void finishMeasurement();

    void loadedAndImpressionOccurred(boolean isAutoPlay, double duration, Function1<? super Throwable, Unit> callback);

    void registerObstruction(View obstructionView, SSCoreObstructionViewType obstructionViewType);

    void sendVideoEvent(SSCoreHouseVASTMeasurementEvent event);

    void start(double duration, boolean isMuted);

}
