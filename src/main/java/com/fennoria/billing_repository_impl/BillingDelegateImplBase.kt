/*
 * Connects to Google Play Billing for one monthly subscription product and keeps
 * subscribedMonthlyPack and the stored subscribed flag in line with what Play reports.
 * prepareBillingClient builds the client around a single shared purchases listener. Once setup
 * reports OK, it runs checkPurchases, which queries owned subscriptions and passes true or false
 * to the caller's callback. launchPurchaseDialog gets the product through getProductDetails,
 * starts the purchase flow with the first offer, and relies on the listener to report a finished
 * purchase. The client lives in a lateinit field, so prepareBillingClient must run before any
 * other billing call.
 */
package com.fennoria.billing_repository_impl

import android.app.Activity
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.billing_repository_api.BillingRepositoryUtil
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_api.BillingDelegate
import java.lang.ref.WeakReference
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BillingDelegateImplBase(
    override val monthlyProductId: String
) : BillingDelegate, KoinComponent {
    /**
     * Koin resolves this lazily on first access. It is read and written only in checkPurchases, to
     * check and persist the subscribed flag.
     */
    val billingRepository: BillingRepository by inject()
    private lateinit var billingClient: BillingClient
    /**
     * Set true by the listener, by checkPurchases finding a purchase, or by an already-owned
     * result. Set false only in checkPurchases, and only when the repository still reports a
     * subscription.
     */
    override var subscribedMonthlyPack = false

    override var isBillingClientConnected: Boolean = false

    private val logger = MyLogger("")

    /**
     * One listener object is shared by every client built in prepareBillingClient. Its callback
     * fields are assigned there before the client is built, so a purchase update cannot reach an
     * unset lateinit.
     */
    private val mPurchasesUpdatedListener = object : PurchasesUpdatedListener {
        lateinit var activityRef: WeakReference<Activity>
        lateinit var onSubscriptionUpdated: (Boolean) -> Unit

        override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: List<Purchase>?
        ) {
            logger.ii("onPurchasesUpdated[${billingResult.responseCode}], [$purchases]")
            // Code 0 is BillingResponseCode.OK. Any other code, or OK with a null list, changes no
            // state and fires no callback.
            if (billingResult.responseCode == 0 && purchases != null) {
                // Only the first purchase whose products contain monthlyProductId is handled. For
                // example, with two purchases where only the second holds the id, the second is
                // used.
                val found = purchases.firstOrNull {
                    it.products.contains(monthlyProductId)
                }
                if (found != null) {
                    // 未購入→購入完了のタイミング
                    logger.ii("purchased!")
                    // The flag is set before both callbacks run, so any callback that reads
                    // subscribedMonthlyPack sees true.
                    subscribedMonthlyPack = true
                    BillingRepositoryUtil.acknowledgedAsync(found, billingClient)
                    onSubscriptionUpdated(true)
                    onSubscriptionUpdated2?.invoke(true)
                }
            }
        }

        // One-shot hook set by launchPurchaseDialog. It clears itself after its first true, so
        // later updates do not call onSubscriptionStarted again.
        var onSubscriptionUpdated2: ((Boolean) -> Unit)? = null

    }

    override fun prepareBillingClient(activity: ComponentActivity, onSubscriptionUpdated: (Boolean) -> Unit) {
        logger.dd("prepare billing client")

        val activityRef = WeakReference(activity)
        mPurchasesUpdatedListener.activityRef = WeakReference(activity)
        mPurchasesUpdatedListener.onSubscriptionUpdated = onSubscriptionUpdated

        val client = BillingClient.newBuilder(activity)
            .setListener(mPurchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // Calling prepareBillingClient again replaces the client but keeps the same listener and
        // overwrites its callback.
        billingClient = client

        // Connects asynchronously; the result arrives in onBillingSetupFinished.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                logger.dd("onBillingServiceDisconnected")
                // Only the flag is cleared; nothing here reconnects.
                isBillingClientConnected = false
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logger.dd("result[${billingResult.responseCode}]")
                // A failed setup skips the purchase check and leaves isBillingClientConnected
                // unchanged.
                if (billingResult.responseCode == 0) {
                    isBillingClientConnected = true
                    // If the activity is already gone, the flag stays true but no purchase check
                    // runs. Running in lifecycleScope cancels the check when the activity is
                    // destroyed.
                    val currentActivity = activityRef.get() ?: return
                    currentActivity.lifecycleScope.launch {
                        checkPurchases(onSubscriptionUpdated)
                    }
                }
            }
        })
    }

    private suspend fun checkPurchases(onSubscriptionUpdated: (Boolean) -> Unit) {
        // 購入済みのアイテムを確認

        val purchasesResult = withContext(Dispatchers.IO) {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("subs").build()
            )
        }
        logger.dd("purchasesResult, code[${purchasesResult.billingResult.responseCode}], list[${purchasesResult.purchasesList.joinToString()}]")
        // Matches the same way the listener does: the product id must appear in a purchase's
        // products list.
        val found = purchasesResult.purchasesList.firstOrNull {
            it.products.contains(monthlyProductId)
        }
        if (found == null) {
            // 未購入または定期購入の解除済み
            logger.dd("IAB: 未購入または定期購入の解除済み(subscribed=${subscribedMonthlyPack})")
            // A user who never subscribed causes no preference write, and the callback still
            // receives false.
            if (billingRepository.isSubscribed()) {
                logger.ii("IAB: 購入済み -> 解除なので Pref 更新")
                subscribedMonthlyPack = false
                billingRepository.saveSubscribedFlagToPreferences(null)
            }
            onSubscriptionUpdated(false)
        } else {
            // already purchased
            logger.dd("already purchased[$monthlyProductId]")
            subscribedMonthlyPack = true
            logger.dd("save flag")
            // The matching purchase is handed to the repository, whereas passing null above clears
            // the stored flag.
            billingRepository.saveSubscribedFlagToPreferences(found)
            onSubscriptionUpdated(true)
        }
    }

    override fun launchPurchaseDialog(activity: ComponentActivity, onSubscriptionStarted: () -> Unit) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // getProductDetails has already shown a toast for each null case, so the flow simply
            // stops.
            val productDetails = getProductDetails(activity) ?: return@launch
            val offers = productDetails.subscriptionOfferDetails
            // Only the first offer is used. With offers [A, B], A's token is sent, and B appears
            // only in the log below.
            val offerToken = offers?.firstOrNull()?.offerToken
            if (offers == null || offerToken == null) {
                logger.ee("no offerToken")
                return@launch
            }
            offers.forEachIndexed { index, offer ->
                logger.dd("[$index]: id[${offer.offerId}], basePlan[${offer.basePlanId}], phases[${offer.pricingPhases.pricingPhaseList.size}]")
            }

            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            )

            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

            // launch the billing flow
            val result = billingClient.launchBillingFlow(activity, billingFlowParams)
            logger.dd("launchPurchaseDialog[${result.responseCode}]")

            // Code 7 is ITEM_ALREADY_OWNED. It counts as subscribed: the "Subscribed" key is
            // written directly through PrefUtil instead of through the repository, and
            // onSubscriptionStarted runs at once.
            if (result.responseCode == 7) {
                // この場合には subscribed=true と見なしておく
                subscribedMonthlyPack = true
                PrefUtil.getSharedPreferences().edit {
                    putBoolean("Subscribed", true)
                }
                onSubscriptionStarted()
            }
            // Registered only after launchBillingFlow returns. The listener later invokes this
            // with true when the purchase completes.
            mPurchasesUpdatedListener.onSubscriptionUpdated2 = { billingSuccess ->
                if (billingSuccess) {
                    onSubscriptionStarted()
                    mPurchasesUpdatedListener.onSubscriptionUpdated2 = null
                }
            }
        }
    }

    override suspend fun getProductDetails(activity: ComponentActivity): ProductDetails? {
        // The suspending queryProductDetails extension runs on the IO dispatcher, and the code
        // after this block continues on the caller's dispatcher.
        val result = withContext(Dispatchers.IO) {
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(monthlyProductId)
                    .setProductType("subs")
                    .build()
            )
            billingClient.queryProductDetails(
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()
            )
        }
        logger.dd("result[${result.billingResult.responseCode}]")
        val productDetailsList = result.productDetailsList
        // A null list ends with a short toast and null, before any lookup by id.
        if (productDetailsList == null) {
            Toast.makeText(activity, "no details...", Toast.LENGTH_SHORT).show()
            return null
        }
        logger.ii("productDetailsList[${productDetailsList.size}]")
        // Only the entry with the exact product id is accepted. For example, a list holding one
        // other product shows "Product not found...(1, <id>)" and returns null.
        val productDetails = productDetailsList.find {
            it.productId == monthlyProductId
        }
        if (productDetails == null) {
            Toast.makeText(
                activity,
                "Product not found...(${productDetailsList.size}, $monthlyProductId)",
                Toast.LENGTH_SHORT
            ).show()
            return null
        }

        // check offer
        val offers = productDetails.subscriptionOfferDetails
        // Offers are only logged here; launchPurchaseDialog checks whether they and their tokens
        // exist.
        logger.dd("offers[${offers?.size}]")
        return productDetails
    }
}
