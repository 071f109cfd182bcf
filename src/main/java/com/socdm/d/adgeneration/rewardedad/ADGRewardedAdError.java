/*
 * Immutable rewarded ad error made of a public error code and a message. Companion.from translates
 * a core SDK error by mapping its code and keeping its message, while unknown wraps any Throwable
 * under UNKNOWN. toString prints the code's numeric value, not its enum name.
 */
package com.socdm.d.adgeneration.rewardedad;

import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdError;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdErrorCode;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.NoWhenBranchMatchedException;

public final class ADGRewardedAdError {
   public static final ADGRewardedAdError.Companion Companion = new ADGRewardedAdError.Companion((DefaultConstructorMarker)null);
   private final ADGRewardedAdErrorCode code;
   private final String message;

   public final ADGRewardedAdErrorCode getCode() {
      return this.code;
   }

   public final String getMessage() {
      return this.message;
   }

   public ADGRewardedAdError(ADGRewardedAdErrorCode code, String message) {
      this.code = code;
      this.message = message;
   }

   @Override
   public String toString() {
      // For example, NO_AD_STOCK with message "none" prints as ADGRewardedAdError(code: 4,
      // message: none); a null message prints as null.
      return "ADGRewardedAdError(code: " + this.code.getValue() + ", message: " + this.message + ")";
   }

   public static final class Companion {
      private Companion() {
      }

      // Maps the core SDK error codes onto the public error codes.
      public final ADGRewardedAdError from(SSCoreRewardedAdError error) {
         // A null error throws NullPointerException here, and so does a null code when the switch
         // runs.
         SSCoreRewardedAdErrorCode coreCode = error.getCode();
         ADGRewardedAdErrorCode code;
         switch (coreCode) {
            case INVALID_STATE:
               code = ADGRewardedAdErrorCode.INVALID_STATE;
               break;
            // Both timeout kinds collapse into one public code, so a caller cannot tell a
            // mediation timeout from a request timeout.
            case REQUEST_TIMEOUT:
            case MEDIATION_TIMEOUT:
               code = ADGRewardedAdErrorCode.REQUEST_TIMEOUT;
               break;
            // Having no ad network is reported to callers the same way as having no ad in stock.
            case NO_AD_STOCK:
            case NO_AD_NETWORK:
               code = ADGRewardedAdErrorCode.NO_AD_STOCK;
               break;
            // Three distinct core failures share LOAD_FAILED, so the message is the only thing
            // that still tells them apart.
            case LOAD_FAILED:
            case AD_NETWORK_ERROR:
            case MEDIATION_INITIALIZATION_FAILED:
               code = ADGRewardedAdErrorCode.LOAD_FAILED;
               break;
            case NO_NETWORK:
               code = ADGRewardedAdErrorCode.NO_NETWORK;
               break;
            case INVALID_RESPONSE:
               code = ADGRewardedAdErrorCode.INVALID_RESPONSE;
               break;
            // Core codes without a case above end up here and throw. A new core
            // code needs its own case. INVALID_REQUEST is never produced by this mapping.
            default:
               throw new NoWhenBranchMatchedException();
         }
         return new ADGRewardedAdError(code, error.getMessage());
      }

      public final ADGRewardedAdError unknown(Throwable throwable) {
         ADGRewardedAdErrorCode code = ADGRewardedAdErrorCode.UNKNOWN;
         // Throwable.toString gives the class name plus ": " and the message when one exists, for
         // example java.io.IOException: reset.
         String message = throwable.toString();
         return new ADGRewardedAdError(code, message);
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
