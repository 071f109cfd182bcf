package jp.obnotia.sscore.userconsent;

import androidx.annotation.NonNull;

/**
 * ユーザー同意の取得とステータス確認を行うインターフェース。
 */
public interface SSCoreUserConsentManaging {

    /**
     * 同意状態を取得します。必要であれば同意の取得を行います。
     *
     * @param completion 完了時に呼ばれるコールバック。
     */
    void shouldRequestConsent(@NonNull Completable completion);

    /**
     * 現在の同意ステータスを取得します。
     *
     * @return 現在の {@link SSCoreUserConsentStatus} です。
     */
    @NonNull
    SSCoreUserConsentStatus getConsentStatus();

    /**
     * ユーザーの同意が必要かどうかを判定します。
     *
     * @return ユーザーの同意が必要な場合は {@code true} 、ユーザーが同意済みまたは同意の必要が無い場合は {@code false} です。
     */
    boolean isConsentRequired();

    /**
     * 同意状態を更新した後に値を渡す完了コールバック。
     */
    interface Completable {
        /**
         * 状態の更新が完了したタイミングで呼ばれます。
         * @param success 更新が成功した場合は {@code true} が、失敗時は {@code false} がセットされます。
         */
        void onComplete(boolean success);
    }
}
