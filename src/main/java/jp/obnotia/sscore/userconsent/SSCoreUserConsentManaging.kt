package jp.obnotia.sscore.userconsent

/**
 * ユーザー同意の取得とステータス確認を行うインターフェース。
 */
interface SSCoreUserConsentManaging {

    /**
     * 同意状態を取得します。必要であれば同意の取得を行います。
     *
     * @param completion 完了時に呼ばれるコールバック。
     */
    fun shouldRequestConsent(completion: Completable)

    /**
     * 現在の同意ステータスを取得します。
     *
     * @return 現在の [SSCoreUserConsentStatus] です。
     */
    val consentStatus: SSCoreUserConsentStatus

    /**
     * ユーザーの同意が必要かどうかを判定します。
     *
     * @return ユーザーの同意が必要な場合は `true` 、ユーザーが同意済みまたは同意の必要が無い場合は `false` です。
     */
    val isConsentRequired: Boolean

    /**
     * 同意状態を更新した後に値を渡す完了コールバック。
     */
    fun interface Completable {
        /**
         * 状態の更新が完了したタイミングで呼ばれます。
         * @param success 更新が成功した場合は `true` が、失敗時は `false` がセットされます。
         */
        fun onComplete(success: Boolean)
    }
}
