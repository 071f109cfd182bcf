package com.socdm.d.adgeneration.viewable;

import jp.obnotia.sscore.type.Optional;

/**
 * ViewableDisposableMeasurement's relay: as the consumer of its viewable it starts the measurement
 * with a relay of the listener, and as that relay it hands each change on to the listener.
 */
public final class ViewableMeasurementRelay implements Optional.Consumer<Viewable>, OnViewableChangeListener {
    private final OnViewableChangeListener listener;

    public ViewableMeasurementRelay(OnViewableChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(Viewable viewable) {
        ViewableDisposableMeasurement.beginViewableMeasurement(listener, viewable);
    }

    @Override
    public void onViewableChanged(boolean viewable, String message) {
        ViewableDisposableMeasurement.reportViewableChanged(listener, viewable, message);
    }
}
