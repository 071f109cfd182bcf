/*
 * A checked exception that carries an error code and an optional underlying throwable. The
 * throwable is also passed up as the exception's cause. getMessage and toString both render the
 * same JSON-like block, holding the code's getCode value and the throwable's string form.
 */
package jp.obnotia.sscore.rewardedad;

import kotlin.text.StringsKt;

public class SSCoreRewardedAdError extends Exception {
    public final SSCoreRewardedAdErrorCode getCode() { return code; }
    public final SSCoreRewardedAdErrorCode code;

    public final Throwable getUnderlyingError() { return underlyingError; }
    public final Throwable underlyingError;

    public SSCoreRewardedAdError(SSCoreRewardedAdErrorCode code, Throwable underlyingError) {
        super(underlyingError);
        this.code = code;
        this.underlyingError = underlyingError;
    }

    public SSCoreRewardedAdError(SSCoreRewardedAdErrorCode code) { this(code, null); }

    @Override
    public String toString() { return getMessage(); }

    @Override
    public String getMessage() {
        // trimIndent removes the common indentation and the blank first and last lines. A null
        // throwable is concatenated as the text null, giving a block with "code" and
        // "underlyingError": null lines.
        return StringsKt.trimIndent("\n                {\n                  \"code\": " + this.code.getCode() + ",\n                  \"underlyingError\": " + this.underlyingError + "\n                }\n                ");
    }
}
