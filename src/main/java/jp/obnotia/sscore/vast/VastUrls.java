package jp.obnotia.sscore.vast;

import java.net.URL;

public final class VastUrls {

   public static final VastUrls INSTANCE = new VastUrls();

   /**
    * Returns the URL's string form, or null when the input does not parse as a URL.
    */
   public static final String sentUrlString(String URLString) {
      try {
         return new URL(URLString).toString();
      } catch (Throwable e) {
         return null;
      }
   }

   // "&amp;" を "&" に戻し、前後の空白・制御文字を除去する
   public static final String normalizedTrackingURLString(String raw) {
      // Only "&amp;" is unescaped; other entities are left as they are.
      var replaced = raw.replace("&amp;", "&");
      return replaced.trim();
   }
}
