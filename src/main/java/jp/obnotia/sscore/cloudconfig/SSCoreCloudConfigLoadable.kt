/*
 * Loads the cloud config asynchronously and hands the result to a completion callback.
 */
package jp.obnotia.sscore.cloudconfig

import jp.obnotia.sscore.type.Result

interface SSCoreCloudConfigLoadable {
    fun loadCloudConfig(completion: (Result<SSCoreCloudConfig, SSCoreCloudConfigException>) -> Unit)
}
