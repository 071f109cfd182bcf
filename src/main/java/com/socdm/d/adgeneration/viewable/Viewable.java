package com.socdm.d.adgeneration.viewable;

/**
 * A measurement of whether an ad is in view; changes go to the listener until it is stopped.
 */
public interface Viewable {
    void startMeasurement(OnViewableChangeListener onViewableChangeListener);

    void stopMeasurement();
}
