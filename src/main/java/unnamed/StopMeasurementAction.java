package unnamed;

import com.socdm.d.adgeneration.viewable.Viewable;

import jp.obnotia.sscore.type.Optional;

/**
 * Merged lambda group of the viewable measurements: id 6 stops the measurement it is given.
 */
public final class StopMeasurementAction implements Optional.Consumer<Viewable> {
    private final byte id;

    public StopMeasurementAction(byte id) {
        this.id = id;
    }

    @Override
    public void accept(Viewable viewable) {
        if (id != 6) {
            throw new IllegalStateException("StopMeasurementAction id " + id);
        }
        viewable.stopMeasurement();
    }
}
