/*
 * String and error helpers for VAST: strip whitespace from ad tag URIs, normalise URLs into
 * visited keys, and drop messages from throwables before logging.
 */
package jp.obnotia.sscore.vast;

import androidx.annotation.NonNull;

import java.net.URL;

import kotlin.text.Regex;

/**
 * VAST関連のユーティリティ関数集
 */
public final class VastManagerKt {

   public static final Regex whitespacePattern = new Regex("\\s");

   /**
    * Removes every whitespace character, inner ones too, e.g. " x y\n" becomes "xy".
    */
   public static final String vastAdTagUriForFetch(String vastAdTagURI) {
      return whitespacePattern.replace(vastAdTagURI, "");
   }

   public static final String visitedKeyOf(String originalURL) {
      try {
         // A string that URL rejects is returned unchanged, so non-null input always gives a
         // non-null key.
         return new URL(originalURL).toString();
      } catch (Throwable e) {
         return originalURL;
      }
   }

   /**
    * ログ出力用に、メッセージを除きクラス名とスタックトレースのみを持つThrowableを返します。
    */
   public static final Throwable withoutMessageForLog(Throwable throwable) {
      var message = throwable.getClass().getName();
      var sanitized = new Throwable(message) {
         @NonNull
         @Override
         public String toString() {
            return message;
         }
      };
      sanitized.setStackTrace(throwable.getStackTrace());
      return sanitized;
   }
}
