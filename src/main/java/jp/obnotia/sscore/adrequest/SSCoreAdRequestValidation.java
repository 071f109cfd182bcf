package jp.obnotia.sscore.adrequest;

import androidx.annotation.NonNull;

import jp.obnotia.sscore.type.Result;

/**
 * A check run on each built request before it is sent; a failure is delivered to the requester
 * instead of the ad.
 */
public interface SSCoreAdRequestValidation {
    @NonNull
    Result<Object, Throwable> validate(@NonNull SSCoreAdRequest request);
}
