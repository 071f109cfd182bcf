/*
 * Consumer for an optional viewable that stops its measurement; it acts only when it was built
 * with id 6.
 */
package com.socdm.d.adgeneration.viewable;

import jp.obnotia.sscore.type.Optional;

/**
 * Stops the viewable measurement it is given (id 6).
 */
public final class StopMeasurementAction implements Optional.Consumer<Viewable> {
    private final byte id;

    public StopMeasurementAction(byte id) {
        this.id = id;
    }

    @Override
    public void accept(Viewable viewable) {
        // Any other id is accepted by the constructor and fails only when accept runs.
        if (id != 6) {
            throw new IllegalStateException("StopMeasurementAction id " + id);
        }
        viewable.stopMeasurement();
    }
}
