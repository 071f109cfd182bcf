/*
 * Static helpers that turn HouseVASTError values into the rewarded-ad error type, a short code
 * name and a diagnostic message, for the mediation adapter's callbacks and error getters.
 */
package jp.obnotia.sscore.housevast;

import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdError;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdErrorCode;

import kotlin.NoWhenBranchMatchedException;

/**
 * {@link HouseVASTError} をリワード広告のエラー分類へ写像する。
 */
public final class SSCoreHouseVASTRewardedMediationKt {

    /**
     * A value that is already an SSCoreRewardedAdError is returned unchanged. Otherwise the code
     * is chosen as follows: Network with noConnection true gives NO_NETWORK, and with false gives
     * AD_NETWORK_ERROR; InvalidState gives INVALID_STATE; every other throwable gives
     * AD_NETWORK_ERROR. The original throwable is passed as the second constructor argument.
     */
    public static final SSCoreRewardedAdError houseVASTRewardedAdError(Throwable error) {
        return error instanceof SSCoreRewardedAdError ? (SSCoreRewardedAdError)error
            : new SSCoreRewardedAdError(
                error instanceof HouseVASTError.Network
                    ? (((HouseVASTError.Network)error).getNoConnection() ? SSCoreRewardedAdErrorCode.NO_NETWORK
                        : SSCoreRewardedAdErrorCode.AD_NETWORK_ERROR)
                    : error instanceof HouseVASTError.InvalidState ? SSCoreRewardedAdErrorCode.INVALID_STATE
                    : SSCoreRewardedAdErrorCode.AD_NETWORK_ERROR,
                error
            );
    }

    /** {@link HouseVASTError} の種類を表すエラーコード名（短い安定名）を返す。 */
    public static final String houseVASTErrorCodeName(HouseVASTError error) {
        // Checks each known subtype in turn and returns its name. A subtype not listed here makes
        // the method throw NoWhenBranchMatchedException instead of returning.
        if (error instanceof HouseVASTError.Parse) {
            return "Parse";
        }
        if (error instanceof HouseVASTError.Network) {
            return "Network";
        }
        if (error instanceof HouseVASTError.NoInLine) {
            return "NoInLine";
        }
        if (error instanceof HouseVASTError.MediaFileNotFound) {
            return "MediaFileNotFound";
        }
        if (error instanceof HouseVASTError.ResourceLoad) {
            return "ResourceLoad";
        }
        if (error instanceof HouseVASTError.InvalidState) {
            return "InvalidState";
        }
        if (error instanceof HouseVASTError.Playback) {
            return "Playback";
        }
        if (error instanceof HouseVASTError.ActivityLaunch) {
            return "ActivityLaunch";
        }
        if (error instanceof HouseVASTError.AttachTimeout) {
            return "AttachTimeout";
        }
        throw new NoWhenBranchMatchedException();
    }

    public static final String houseVASTDiagnosticMessage(HouseVASTError error) {
        String detail;
        // For Network the detail always has a value, for example "statusCode=none
        // noConnection=true" when no status code is set.
        if (error instanceof HouseVASTError.Network) {
            HouseVASTError.Network network = (HouseVASTError.Network)error;
            detail = "statusCode=" + (network.getStatusCode() != null ? network.getStatusCode() : "none") + " noConnection=" + network.getNoConnection();
        } else if (error instanceof HouseVASTError.InvalidState) {
            detail = ((HouseVASTError.InvalidState)error).getDetail();
        } else if (error instanceof HouseVASTError.Playback) {
            detail = ((HouseVASTError.Playback)error).getDetail();
        } else {
            // For the other kinds, the detail is the simple class name of the cause, or null when
            // there is no cause.
            detail = error.getCause() != null ? error.getCause().getClass().getSimpleName() : null;
        }

        String message = error.getMessage();
        // With a non-empty detail the result is "message: detail". With no detail the result is
        // the message alone, or "" when the message is null.
        return detail != null && detail.length() != 0 ? error.getMessage() + ": " + detail : message != null ? message : "";
    }

}
