/*
 * Rejects an ad request with a NoNetworkException failure when the injected reachability source
 * reports no connection, and otherwise returns an empty success; the request argument itself is
 * not inspected.
 */
package jp.obnotia.sscore.adrequest;

import androidx.annotation.NonNull;

import jp.obnotia.sscore.device.SSCoreReachability;
import jp.obnotia.sscore.type.Result;

public final class SSCoreReachabilityValidator implements SSCoreAdRequestValidation {
   @NonNull
   public final SSCoreReachability.Reachable reachability;

   public SSCoreReachabilityValidator(@NonNull SSCoreReachability.Reachable reachability) {
      this.reachability = reachability;
   }

   @NonNull
   @Override
   public Result<Object, Throwable> validate(@NonNull SSCoreAdRequest r) {
      if (!this.reachability.isReachable()) {
         return Result.failure(new SSCoreRuntimeError.NoNetworkException());
      }
      return Result.success();
   }
}
