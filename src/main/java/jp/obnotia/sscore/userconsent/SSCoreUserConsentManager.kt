/*
 * Decides whether the user must be asked for consent by checking the device's country code against
 * a country list from the cloud config, and keeps the answer. The first call to
 * shouldRequestConsent, made while no request is pending, starts a region lookup. Calls that
 * arrive during that lookup are only queued under the lock. The region callback starts the cloud
 * config load, and that callback computes the answer, stores it, and then empties the queue and
 * notifies each waiting caller.
 */
package jp.obnotia.sscore.userconsent

import android.content.Context
import java.util.Locale
import jp.obnotia.sscore.cloudconfig.SSCoreCloudConfig
import jp.obnotia.sscore.cloudconfig.SSCoreCloudConfigException
import jp.obnotia.sscore.cloudconfig.SSCoreCloudConfigLoadable
import jp.obnotia.sscore.cloudconfig.SSCoreCloudConfigLoader
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.region.SSCoreRegionGettable
import jp.obnotia.sscore.region.SSCoreRegionInfo
import jp.obnotia.sscore.region.SSCoreRegionService
import jp.obnotia.sscore.type.Result

/**
 * ユーザーのコンセントの状態を保持し，
 * コンセントが必要かどうかを判定する [SSCoreUserConsentManaging] の実装です。
 */
class SSCoreUserConsentManager @JvmOverloads internal constructor(
        private val cloudConfigLoadable: SSCoreCloudConfigLoadable,
        private val regionGettable: SSCoreRegionGettable,
        private val logger: SSCoreLogger? = null
): SSCoreUserConsentManaging {

    /**
     * Stays null until the first evaluation finishes; it is written from the config callback, so
     * it is volatile for readers on other threads.
     */
    @Volatile
    private var consentRequired: Boolean? = null

    @Volatile
    override var consentStatus: SSCoreUserConsentStatus = SSCoreUserConsentStatus.UNKNOWN

    /**
     * Before any evaluation has finished, null falls back to true, so consent is treated as
     * required.
     */
    override val isConsentRequired: Boolean
        get() = consentRequired ?: true

    private val lock = Any()

    /**
     * Callers waiting for the evaluation in progress; it is only touched while holding lock.
     */
    private val pendingCompletables = ArrayList<SSCoreUserConsentManaging.Completable>()

    override fun shouldRequestConsent(completable: SSCoreUserConsentManaging.Completable) {
        synchronized(lock) {

            // Empty before the add means no evaluation is running, so this caller must start one;
            // otherwise the running one will answer it too.
            val isEmpty = pendingCompletables.isEmpty()
            pendingCompletables.add(completable)
            if (!isEmpty) {
                // pendingCompletablesに要素があった場合は，
                // 先行するリクエストの完了待ちなので，ここで処理を終える
                logger?.debug("Queuing consent request...")
                return
            }
        }

        // Runs outside the lock, so the region and config calls, and any callbacks they fire, do
        // not hold it.
        requestRegionInfo()
    }

    private fun requestRegionInfo() = regionGettable.getRegionAsync { regionInfo ->
        logger?.debug("Received region info: countryCode=${regionInfo.countryCode}, region=${regionInfo.region}")
        requestCloudConfig(regionInfo)
    }

    private fun requestCloudConfig(regionInfo: SSCoreRegionInfo) = cloudConfigLoadable.loadCloudConfig { result ->

        val euCountryCodes = if (result.isSuccess) {
            result.data.forced().euCountryCodes.codes()
        } else {
            logger?.error("Cloud config request failed: ${result.error.forced().message}")

            // 失敗した時は空のリストを使う
            emptyList<String>()
        }

        val upperCountryCode = regionInfo.countryCode
                .uppercase(Locale.ROOT)

        // Example: codes ["de","fr"] become ["DE","FR","99"], so country "de" gives true and "JP"
        // gives false; an empty list, including after a failed load, gives true.
        val consentRequired = euCountryCodes.map { it.uppercase(Locale.ROOT) }
                .let { codes ->
                    if (codes.isEmpty()) {
                        true
                    } else {
                        // 国コード "99" も対象に含める
                        (codes + "99").contains(upperCountryCode)
                    }
                }
        
        logger?.debug("Consent evaluation finished: countryCode=$upperCountryCode, consentRequired=$consentRequired")

        // Stored before the queue is drained, so notified callers that read isConsentRequired see
        // the new answer.
        this.consentRequired = consentRequired

        val completables: List<SSCoreUserConsentManaging.Completable>

        // Snapshot and clear together under the lock; a request arriving afterwards finds the list
        // empty and starts a fresh evaluation.
        synchronized(lock) {
            completables = pendingCompletables.toList()
            pendingCompletables.clear()
        }

        // Called outside the lock, so a completable can call shouldRequestConsent again.
        completables.forEach { completable ->
            completable.onComplete(consentRequired)
        }
    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun createInstance(
                context: Context,
                logger: SSCoreLogger? = null
        ): SSCoreUserConsentManager {
            return SSCoreUserConsentManager(SSCoreCloudConfigLoader.newLoader(context), SSCoreRegionService.createInstance(), logger)
        }
    }
}
