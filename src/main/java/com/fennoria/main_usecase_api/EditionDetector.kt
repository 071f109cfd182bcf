package com.fennoria.main_usecase_api

import com.fennoria.domain.EditionType
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.FennoRiaEdition

/** The app's edition: the Research one, with its subscription when the billing delegate knows it is bought. */
class EditionDetector(private val billingDelegate: BillingDelegate) {
    val editionType = EditionType.ついぺんリサーチ

    val fennoRiaEdition: FennoRiaEdition
        get() = if (billingDelegate.subscribedMonthlyPack) FennoRiaEdition.ResearchWithSubscription else FennoRiaEdition.ResearchNoSubscription
}
