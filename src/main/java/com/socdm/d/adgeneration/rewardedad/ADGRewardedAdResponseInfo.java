/*
 * Public snapshot of a served rewarded ad's seq id and ad network name, built from the core SDK
 * response by Companion.from. Either field may be null when the core response carries only one of
 * them, and toString prints a missing field as null.
 */
package com.socdm.d.adgeneration.rewardedad;

import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdResponseInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ADGRewardedAdResponseInfo {
   public static final ADGRewardedAdResponseInfo.Companion Companion = new ADGRewardedAdResponseInfo.Companion((DefaultConstructorMarker)null);
   private final String seqId;
   private final String adNetworkName;

   public final String getSeqId() {
      return this.seqId;
   }

   public final String getAdNetworkName() {
      return this.adNetworkName;
   }

   public ADGRewardedAdResponseInfo(String seqId, String adNetworkName) {
      this.seqId = seqId;
      this.adNetworkName = adNetworkName;
   }

   @Override
   public String toString() {
      return "ADGRewardedAdResponseInfo(seqId: " + this.seqId + ", adNetworkName: " + this.adNetworkName + ")";
   }

   public static final class Companion {
      private Companion() {
      }

      // Returns null when the core response carries neither a seq id nor a network name.
      public final ADGRewardedAdResponseInfo from(SSCoreRewardedAdResponseInfo info) {
         if (info.getSeqID() == null && info.getAdNetworkName() == null) {
            return null;
         }
         // For example, seq id "abc" with no network name yields an instance whose adNetworkName
         // is null.
         return new ADGRewardedAdResponseInfo(info.getSeqID(), info.getAdNetworkName());
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
