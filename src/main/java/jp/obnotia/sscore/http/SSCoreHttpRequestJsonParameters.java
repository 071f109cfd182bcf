package jp.obnotia.sscore.http;

import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.type.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [Summary]
 * SSCoreHTTPRequest の添付パラメータを定義します。
 *
 * [Description]
 * このクラスは、SSCoreHTTPRequest にJSONを添付する場合にのみ使用します。
 */
public final class SSCoreHttpRequestJsonParameters implements SSCoreHttpRequest.Parameters {

    /**
     * The object is shared with the builder that created it, so additions made through that
     * builder after build() still show up here.
     */
    public final JSONObject json;

    @Override
    public byte[] toData() {
        // Serialized on every call, so the bytes reflect the object's contents at call time, not
        // at build time.
        return json.toString().getBytes();
    }

    @Override
    public String toString() {
        return "SSCoreHttpRequestJsonParameters {\n" +
                "json: " + json + "\n" +
                "}";
    }

    /**
     * {@link SSCoreHttpRequestJsonParameters} のビルダです。
     */
    public static final class Builder {

        public final JSONObject json;

        /**
         * {@link Builder} インスタンスを生成します。
         */
        public Builder() {
            this.json = new JSONObject();
        }

        /**
         * 指定した {@link JSONObject} にパラメータを追加する {@link Builder} インスタンスを生成します。
         *
         * @param json パラメータの追加先
         */
        public Builder(final JSONObject json) {
            // The given object is used as is, not copied, so every parameter added here also lands
            // in the caller's object.
            this.json = json;
        }

        /**
         * {@link SSCoreHttpRequestJsonParameters} インスタンスを生成します。
         * @return {@link SSCoreHttpRequestJsonParameters}
         */
        public SSCoreHttpRequestJsonParameters build() {
            // Each call wraps the same object, so instances from repeated builds share one
            // parameter set.
            return new SSCoreHttpRequestJsonParameters(this.json);
        }

        /**
         * 指定した {@link Optional} からアンラップした値をオプショナルパラメータとして追加します。
         *
         * @param key パラメータ名
         * @param parameter オプショナルパラメータ
         * @return {@link Builder}
         */
        public Builder withOptionalParameter(final String key, final Object parameter) {
            try {
                // Both failures are swallowed and the key is left out entirely, unlike
                // withOptionalParameterOrNull, which writes JSON null.
                return withRequiredParameter(key, parameter);
            } catch (final JSONException | Optional.NotPresentException ignore) {
                // 追加失敗時は設定なしで添付する.
                return this;
            }
        }

        /**
         * 指定した {@link Optional} からアンラップした値、もし、nullだた場合 {@link org.json.JSONObject#NULL} をオプショナルパラメータとして追加します。
         *
         * @param key パラメータ名
         * @param parameter オプショナルパラメータ
         * @return {@link Builder}
         */
        public Builder withOptionalParameterOrNull(final String key, final Object parameter) {
            try {
                json.put(key, Optional.orElse(parameter, JSONObject.NULL));
            } catch (final JSONException ignore) {
                // Retry with JSONObject.NULL so the key is still present even when the unwrapped
                // value was rejected.
                try {
                    json.put(key, JSONObject.NULL);
                } catch (final JSONException jsonException) {
                    SSCoreLogger.DEVELOPMENT.error("Unexpected error.", jsonException);
                }
            }
            return this;
        }

        /**
         * 指定した {@link Optional} からアンラップした値を必須パラメータとして追加します。
         *
         * @param key パラメータ名
         * @param parameter 必須パラメータ
         * @return {@link Builder}
         * @throws Optional.NotPresentException アンラップに失敗した場合
         * @throws JSONException パラメータの追加に失敗した場合
         */
        public Builder withRequiredParameter(final String key, final Object parameter) throws Optional.NotPresentException, JSONException {
            json.put(key, Optional.unwrap(parameter));
            return this;
        }
    }

    public SSCoreHttpRequestJsonParameters(final JSONObject json) {
        this.json = json;
    }
}
