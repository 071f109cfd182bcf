/*
 * Answers whether any codec on the device can handle a given video size. `isSizeSupported` calls
 * the codec-list function, walks every codec and each of its MIME types, asks the capabilities
 * function for that pair, and reports true on the first video capability that accepts the size.
 * Both functions are injected, and the Kotlin default constructors fall back to
 * `CodecInfoListProvider` and `CodecCapabilitiesProvider`. Nothing is cached, so every check
 * queries the codec list again.
 */
package jp.obnotia.sscore.housevast.selection;

import android.media.MediaCodecInfo;

import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function2;

public final class MediaCodecVideoSizeCapability implements HouseVASTVideoSizeCapability {
   /**
    * Called with a codec info and a MIME type, and must return that type's `CodecCapabilities`.
    */
   public final Function2 codecCapabilitiesProvider;
   /**
    * Must return an `Iterable` of `MediaCodecInfo`, which is cast without a check.
    */
   public final Function0 codecListProvider;

   public MediaCodecVideoSizeCapability(Function0 codecListProvider, Function2 codecCapabilitiesProvider) {
      this.codecListProvider = codecListProvider;
      this.codecCapabilitiesProvider = codecCapabilitiesProvider;
   }

   /**
    * Kotlin default-argument constructor: bit 1 substitutes the codec-list provider and bit 2 the
    * capabilities provider, so a `mask` of 3 replaces both.
    */
   public MediaCodecVideoSizeCapability(Function0 codecListProvider, Function2 codecCapabilitiesProvider, int mask, DefaultConstructorMarker marker) {
      this((mask & 1) != 0 ? CodecInfoListProvider.INSTANCE : codecListProvider,
            (mask & 2) != 0 ? CodecCapabilitiesProvider.INSTANCE : codecCapabilitiesProvider);
   }

   @Override
   public boolean isSizeSupported(int width, int height) {
      Iterable codecInfos = (Iterable)this.codecListProvider.invoke();
      boolean isCollection = codecInfos instanceof Collection;
      boolean supported;
      // An empty collection gives false without creating an iterator.
      if (isCollection && ((Collection)codecInfos).isEmpty()) {
         supported = false;
      } else {
         Iterator iterator = codecInfos.iterator();

         while(true) {
            if (iterator.hasNext()) {
               MediaCodecInfo info = (MediaCodecInfo)iterator.next();
               String[] supportedTypes = info.getSupportedTypes();
               int typeCount = supportedTypes.length;

               for(int index = 0; index < typeCount; ++index) {
                  String type = supportedTypes[index];
                  MediaCodecInfo.VideoCapabilities caps = null;

                  try {
                     // Types without video capabilities, such as audio types, yield null here and
                     // are skipped.
                     caps = ((MediaCodecInfo.CodecCapabilities)this.codecCapabilitiesProvider.invoke(info, type)).getVideoCapabilities();
                  } catch (IllegalArgumentException e) {
                     // The codec rejects this type; treat it as having no video capabilities.
                  }

                  // Returns at the first accepting type, so the order of codecs and types only
                  // affects speed, not the result.
                  if (caps != null && caps.isSizeSupported(width, height)) {
                     return true;
                  }
               }
               continue;
            }

            // Reached once every codec and type has been checked without a match.
            supported = false;
            break;
         }
      }

      return supported;
   }

   public MediaCodecVideoSizeCapability() {
      // A `mask` of 3 selects both default providers.
      this(null, null, 3, null);
   }
}
