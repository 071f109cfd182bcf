/*
 * Makes a measurement session bound to a view and a session id.
 */
package jp.obnotia.sscore.housevast;

import android.view.View;

public interface SSCoreHouseVASTPreparedMeasurement {
    SSCoreHouseVASTMeasurementSession makeSession(View view, String sessionId);
}
