/*
 * Mutable settings for one rewarded ad request: test mode, content URL and request timeout, plus a
 * logger used to report content URL problems. The no-arg constructor takes the shared ADGLogger
 * and a 60 second timeout, and the logger constructor runs it first and then replaces the logger.
 * setContentUrl checks the value through the core SDK validator before storing it.
 */
package com.socdm.d.adgeneration.rewardedad;

import com.socdm.d.adgeneration.ADGLogger;
import com.socdm.d.adgeneration.IADGLogger;

import jp.obnotia.sscore.adrequest.SSCoreAdRequest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.NoWhenBranchMatchedException;

public final class ADGRewardedAdRequest {
   public static final ADGRewardedAdRequest.Companion Companion = new ADGRewardedAdRequest.Companion((DefaultConstructorMarker)null);
   /**
    * The no-arg constructor writes the literal 60 rather than reading this constant.
    */
   public static final int DEFAULT_REQUEST_TIMEOUT_SECONDS = 60;
   private boolean testMode;
   private String contentUrl;
   private IADGLogger logger;
   private int requestTimeoutSeconds;

   public final boolean isTestMode() {
      return this.testMode;
   }

   public final void setTestMode(boolean testMode) {
      this.testMode = testMode;
   }

   public final String getContentUrl() {
      return this.contentUrl;
   }

   // An over-long URL is still stored, only an error is logged.
   public final void setContentUrl(String value) {
      SSCoreAdRequest.ContentUrlValidation validation = SSCoreAdRequest.Companion.validateContentUrl(value);
      // An empty URL is accepted and stored just like a valid one.
      if ((validation instanceof SSCoreAdRequest.ContentUrlValidation.Valid) || (validation instanceof SSCoreAdRequest.ContentUrlValidation.Empty)) {
         this.contentUrl = value;
      } else if (validation instanceof SSCoreAdRequest.ContentUrlValidation.ExceededMaxLength) {
         // This is the only path that reads the logger, so a null logger given to the second
         // constructor throws only for an over-long URL.
         this.logger.getLogger().error("contentUrl exceeds 512 characters (UTF-16 code units, trimmed). atp will not be sent until a valid contentUrl is set.");
         this.contentUrl = value;
      } else {
         // No other validation result exists: one would throw, contentUrl unchanged.
         throw new NoWhenBranchMatchedException();
      }

   }

   public final int getRequestTimeoutSeconds() {
      return this.requestTimeoutSeconds;
   }

   /**
    * There is no range check, so zero or negative values are stored as given.
    */
   public final void setRequestTimeoutSeconds(int requestTimeoutSeconds) {
      this.requestTimeoutSeconds = requestTimeoutSeconds;
   }

   public ADGRewardedAdRequest() {
      this.logger = ADGLogger.getInstance();
      this.requestTimeoutSeconds = 60;
   }

   public ADGRewardedAdRequest(IADGLogger logger) {
      // this() runs first, so the shared ADGLogger is fetched and then overwritten, and the
      // timeout keeps its default of 60.
      this();
      this.logger = logger;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
