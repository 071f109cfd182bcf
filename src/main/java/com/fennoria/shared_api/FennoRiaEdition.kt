/*
 * Lists the app's editions and marks which of them count as free.
 */
package com.fennoria.shared_api

enum class FennoRiaEdition {
    FreeNoSubscription,
    FreeWithSubscription,
    PremiumNoSubscription,
    PremiumWithSubscription,
    Kindle,
    KindleLimited,
    TortaFenNoSubscription,
    TortaFenWithSubscription,
    TaiPane,
    Light,
    ResearchNoSubscription,
    ResearchWithSubscription,
    ;

    /**
     * True only for FreeNoSubscription and FreeWithSubscription; all other editions, including
     * Light and KindleLimited, give false.
     */
    val isFreeEdition: Boolean
        get() = when (this) {
            FreeWithSubscription,
            FreeNoSubscription -> true

            else -> false
        }
}
