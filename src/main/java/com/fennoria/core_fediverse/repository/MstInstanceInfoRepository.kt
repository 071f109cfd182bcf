package com.fennoria.core_fediverse.repository

import com.fennoria.domain.InstanceName
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Instance
import java.util.concurrent.ConcurrentHashMap

/** The facts of a Mastodon instance, kept once loaded. */
class MstInstanceInfoRepository(private val logger: MyLogger, private val instanceName: InstanceName) {
    /** The instance's facts: those kept unless [forceReload], else the instance's; null when it does not answer. */
    suspend fun loadAsync(forceReload: Boolean): Instance? {
        if (!forceReload) cache[instanceName]?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching { MastodonClient(instanceName.value).instances.getInstance() }
                .onSuccess { cache[instanceName] = it }.onFailure { logger.ee(it) }.getOrNull()
        }
    }

    private companion object {
        val cache = ConcurrentHashMap<InstanceName, Instance>()
    }
}
