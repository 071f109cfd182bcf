/*
 * Public rewarded ad error codes, each carrying a fixed integer from 1 to 8 that getValue returns.
 */
package com.socdm.d.adgeneration.rewardedad;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum ADGRewardedAdErrorCode {
   INVALID_STATE(1),
   INVALID_REQUEST(2),
   REQUEST_TIMEOUT(3),
   NO_AD_STOCK(4),
   LOAD_FAILED(5),
   NO_NETWORK(6),
   INVALID_RESPONSE(7),
   UNKNOWN(8);

   /**
    * Built once from values() in declaration order, so getEntries lists the codes in the order 1
    * to 8.
    */
   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
   private final int value;

   private ADGRewardedAdErrorCode(int value) {
      this.value = value;
   }

   public final int getValue() {
      return this.value;
   }

   public static EnumEntries getEntries() {
      return entries;
   }
}
