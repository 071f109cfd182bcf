/*
 * Supplies the device's codec list as a no-argument Kotlin function object. It is the default
 * codec source for `MediaCodecVideoSizeCapability`, and each call builds a fresh `MediaCodecList`.
 */
package jp.obnotia.sscore.housevast.selection;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CodecInfoListProvider extends Lambda implements Function0 {
   public static final CodecInfoListProvider INSTANCE = new CodecInfoListProvider();

   public CodecInfoListProvider() {
      super(0);
   }

   @Override
   public final List<MediaCodecInfo> invoke() {
      // All codecs, so codecs outside the regular set are included too.
      MediaCodecInfo[] codecInfos = (new MediaCodecList(MediaCodecList.ALL_CODECS)).getCodecInfos();
      // Wraps the array as a fixed-size list, so callers cannot add or remove entries.
      return Arrays.asList(codecInfos);
   }
}
