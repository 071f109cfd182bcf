package com.fennoria.shared_api

import androidx.activity.ComponentActivity
import com.android.billingclient.api.ProductDetails

/** The app's subscription through Google Play's billing: its monthly product and whether it is bought. */
interface BillingDelegate {
    val monthlyProductId: String
    var subscribedMonthlyPack: Boolean
    var isBillingClientConnected: Boolean

    /** Connects to the store and checks the purchases; [onSubscriptionUpdated] hears whether the product is bought. */
    fun prepareBillingClient(activity: ComponentActivity, onSubscriptionUpdated: (Boolean) -> Unit)

    /** Opens the store's purchase dialog of the product's first offer. */
    fun launchPurchaseDialog(activity: ComponentActivity, onSubscriptionStarted: () -> Unit)

    suspend fun getProductDetails(activity: ComponentActivity): ProductDetails?
}
