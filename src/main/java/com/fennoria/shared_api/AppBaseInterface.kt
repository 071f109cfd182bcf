package com.fennoria.shared_api

/** What the Application tells of the app: its edition. */
interface AppBaseInterface {
    val fennoRiaEdition: FennoRiaEdition

    fun isFreeEdition() = fennoRiaEdition.isFreeEdition

    fun isPremiumEdition() = fennoRiaEdition == FennoRiaEdition.PremiumNoSubscription || fennoRiaEdition == FennoRiaEdition.PremiumWithSubscription
}
