package jp.obnotia.sscore.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

import jp.obnotia.sscore.type.Result;

import kotlin.coroutines.Continuation;

/**
 * VAST XMLデータの読み込み機能を提供するインターフェース。
 */
public interface VastLoadable {
    /**
     * URLからVasXMLデータを非同期で読み込みます。
     *
     * @param url     VAST XMLのURL
     * @param onLoaded 読み込み完了時のコールバック
     */
    void loadData(@NonNull URL url, @NonNull OnVastLoadListener onLoaded);

    /**
     * 文字列のURLからVASTデータを非同期で読み込みます。
     *
     * @param urlString VAST XMLの文字列URL
     * @return 取得したVASTデータのバイト列。失敗時は{@link VastParserException}などの例外で再開されます
     */
    @Nullable
    Object loadData(
            @NonNull String urlString,
            @NonNull Continuation $completion
    );

    /**
     * VASTデータ読み込み完了時のコールバック。
     */
    interface OnVastLoadListener {
        /**
         * VASTデータ読み込み完了時に呼ばれます。
         *
         * @param result 読み込み結果。成功時はバイト列、失敗時は {@link VastParserException} を含む {@link Result} です。
         */
        void onVastLoaded(@NonNull Result<byte[], VastParserException> result);
    }
}
