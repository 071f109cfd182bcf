/*
 * Decides whether a VAST media file can be played by checking its declared pixel size against a
 * `HouseVASTVideoSizeCapability`. `isSupported` parses the width and height attributes as decimal
 * integers and rejects missing, unparsable or non-positive values before asking the capability.
 * The no-argument constructor and `Companion.create` both fall back to a
 * `MediaCodecVideoSizeCapability` built with its default codec providers.
 */
package jp.obnotia.sscore.housevast.selection;

import android.content.Context;

import jp.obnotia.sscore.vast.model.MediaFile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class HouseVASTCodecMediaSupport implements HouseVASTMediaSupport {
   public static final Companion Companion = new Companion(null);
   /**
    * Receives every size check that passes the attribute parsing.
    */
   public final HouseVASTVideoSizeCapability sizeCapability;

   public HouseVASTCodecMediaSupport(HouseVASTVideoSizeCapability capability) {
      this.sizeCapability = capability;
   }

   /**
    * Kotlin default-argument constructor: bit 1 of `mask` replaces the given capability with a
    * codec-backed one, so the passed value is ignored when that bit is set.
    */
   public HouseVASTCodecMediaSupport(HouseVASTVideoSizeCapability capability, int mask, DefaultConstructorMarker marker) {
      this((mask & 1) != 0 ? new MediaCodecVideoSizeCapability(null, null, 3, null) : capability);
   }

   public HouseVASTCodecMediaSupport() {
      // Passing `mask` 1 selects the default `MediaCodecVideoSizeCapability`.
      this(null, 1, null);
   }

   @Override
   public boolean isSupported(MediaFile file) {
      // Each null or non-numeric attribute ends in false; for example, width "1280" with height
      // "auto" returns false without querying codecs.
      String widthStr = file.getWidth();
      Integer parsed;
      if (widthStr != null) {
         parsed = StringsKt.toIntOrNull(widthStr, 10);
         if (parsed != null) {
            int width = parsed;
            widthStr = file.getHeight();
            if (widthStr != null) {
               parsed = StringsKt.toIntOrNull(widthStr, 10);
               if (parsed != null) {
                  int height = parsed;
                  // A size of 0 or below never reaches the capability, for example width "0" with
                  // height "720".
                  return width > 0 && height > 0 ? this.sizeCapability.isSizeSupported(width, height) : false;
               }
            }

            return false;
         }
      }

      return false;
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
      }

      /**
       * The `context` argument is not used; every call returns a new instance backed by the device
       * codecs.
       */
      public final HouseVASTMediaSupport create(Context context) {
         return new HouseVASTCodecMediaSupport(null, 1, null);
      }
   }
}
