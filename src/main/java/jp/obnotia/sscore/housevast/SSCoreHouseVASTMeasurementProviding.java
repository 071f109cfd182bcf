/*
 * Takes a list of verification extensions and hands a prepared measurement to the given Kotlin
 * function callback.
 */
package jp.obnotia.sscore.housevast;

import java.util.List;

import jp.obnotia.sscore.vast.model.VerificationExtension;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface SSCoreHouseVASTMeasurementProviding {
    void prepareMeasurement(List<VerificationExtension> list, Function1<? super SSCoreHouseVASTPreparedMeasurement, Unit> callback);
}
