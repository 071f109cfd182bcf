/*
 * Checks that the app holds the INTERNET and ACCESS_NETWORK_STATE permissions before an ad request
 * proceeds. It returns an empty success Result, or a failure whose PermissionDeniedException names
 * every missing permission.
 */
package jp.obnotia.sscore.adrequest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.obnotia.sscore.type.Result;

/**
 * Permission API request validation.
 */
public final class SSCorePermissionValidator implements SSCoreAdRequestValidation {
    @NonNull
    public final Context appContext;

    public SSCorePermissionValidator(@NonNull Context context) {
        // Keeps the application context rather than the passed one, so the validator does not hold
        // on to a short-lived Activity.
        appContext = context.getApplicationContext();
    }

    @NonNull
    @Override
    public Result<Object, Throwable> validate(@NonNull SSCoreAdRequest r) {
        List<String> missingPermissions = new ArrayList<>();
        if (appContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.INTERNET);
        }

        if (appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        // Both checks run before failing, so the message lists every gap; with both missing the
        // text ends "android.permission.INTERNET, android.permission.ACCESS_NETWORK_STATE".
        if (!missingPermissions.isEmpty()) {
            return Result.failure(new SSCoreRuntimeError.PermissionDeniedException(
                    String.join(", ", missingPermissions)
            ));
        }
        return Result.success();
    }
}
