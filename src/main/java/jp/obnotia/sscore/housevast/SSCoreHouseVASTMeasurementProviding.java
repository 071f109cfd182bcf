package jp.obnotia.sscore.housevast;

import java.util.List;

import jp.obnotia.sscore.vast.model.VerificationExtension;

import unnamed.MeasurementCallback;

public interface SSCoreHouseVASTMeasurementProviding {
    /**
     * Results arrive through the callback instead of a return value.
     */
    void prepareMeasurement(List<VerificationExtension> list, MeasurementCallback callback);
}
