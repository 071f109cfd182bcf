package com.fennoria.core_fediverse

import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Instance

/** A fork of Mastodon with features of its own; its instances name it in their version after Mastodon's ([versionMark]). */
enum class SpecialInstanceType(val versionMark: String) {
    KmyBlue("kmyblue"),
    Fedibird("fedibird"),
}

/** What an instance offers beyond Mastodon's own, by the fork that it runs ([instance]: its facts, null when unknown). */
class MstInstanceCompatChecker(logger: MyLogger, instance: Instance?) {
    private val specialInstanceType = instance?.version?.lowercase()?.let { version -> SpecialInstanceType.entries.firstOrNull { it.versionMark in version } }
        .also { logger.dd("instance [${instance?.uri}] version [${instance?.version}]: $it") }

    /** kmyblue's public post that stays off the public timelines. */
    fun isVisibilityKmybluePublicUnlistedAvailable() = specialInstanceType == SpecialInstanceType.KmyBlue

    /** fedibird's post that only its author sees. */
    fun isVisibilityPersonalAvailable() = specialInstanceType == SpecialInstanceType.Fedibird
}
