package com.fennoria.billing_repository_api

import androidx.core.content.edit
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.fennoria.common.util.PrefUtil

/** Whether the subscription was bought when the store last told, kept in the app's preferences. */
class BillingRepository {
    fun isSubscribed() = PrefUtil.getSharedPreferences().getBoolean(KEY, false)

    /** Keeps [purchase]'s state: bought when there is one. */
    fun saveSubscribedFlagToPreferences(purchase: Purchase?) = PrefUtil.getSharedPreferences().edit { putBoolean(KEY, purchase != null) }

    private companion object {
        const val KEY = "Subscribed"
    }
}

object BillingRepositoryUtil {
    /** Acknowledges a new purchase to the store, as Google Play asks within three days (else it refunds it). */
    fun acknowledgedAsync(purchase: Purchase, client: BillingClient) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) return
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {}
    }
}
