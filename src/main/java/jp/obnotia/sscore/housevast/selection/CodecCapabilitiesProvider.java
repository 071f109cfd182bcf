/*
 * Adapts `MediaCodecInfo.getCapabilitiesForType` into a two-argument Kotlin function object.
 * `MediaCodecVideoSizeCapability` uses it as its default capabilities lookup, so tests can swap in
 * a different function.
 */
package jp.obnotia.sscore.housevast.selection;

import android.media.MediaCodecInfo;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function2;

final class CodecCapabilitiesProvider extends Lambda implements Function2 {
   public static final CodecCapabilitiesProvider INSTANCE = new CodecCapabilitiesProvider();

   public CodecCapabilitiesProvider() {
      // The arity passed to `Lambda` is 2, matching the two arguments of `Function2`.
      super(2);
   }

   public final MediaCodecInfo.CodecCapabilities invoke(MediaCodecInfo info, String type) {
      return info.getCapabilitiesForType(type);
   }

   @Override
   public Object invoke(Object info, Object type) {
      // Erased entry point that Kotlin callers use; it casts to the typed overload, so wrong
      // argument types fail with `ClassCastException`.
      return invoke((MediaCodecInfo)info, (String)type);
   }
}
