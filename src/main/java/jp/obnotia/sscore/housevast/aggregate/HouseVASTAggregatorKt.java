/*
 * Provides a string helper that normalises optional text to null when it is blank.
 */
package jp.obnotia.sscore.housevast.aggregate;

import kotlin.text.StringsKt;

public final class HouseVASTAggregatorKt {

    /** 前後の空白を除いた文字列を返す。null または空なら null を返す。 */
    public static final String trimmedNullIfEmpty(String s) {
        if (s != null) {
            String trimmed = StringsKt.trim(s).toString();
            if (trimmed != null) {
                // After trimming, " \t " gives null and " a " gives "a".
                if (trimmed.length() == 0) {
                    return null;
                }
                return trimmed;
            }
        }
        return null;
    }
}
