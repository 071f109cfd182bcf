package com.fennoria.billing_repository_impl

import Sa.h0_2
import Sa.i_2
import android.app.Activity
import android.widget.Toast
import androidx.core.content.edit
import androidx.lifecycle.s_2
import b.j_2
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.d_2
import com.android.billingclient.api.h_2
import com.android.billingclient.api.k_2
import com.android.billingclient.api.l_2
import com.android.billingclient.api.n_2
import com.android.billingclient.api.o_2
import com.android.billingclient.api.u_2
import com.android.billingclient.api.v_2
import com.android.billingclient.api.w_2
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.billing_repository_api.BillingRepositoryUtil
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_api.BillingDelegate
import java.lang.ref.WeakReference
import jp.quasatro.util.MyLogger
import lc.a_2
import ra.A_2
import ra.r_2

abstract class BillingDelegateImplBase(
    override val monthlyProductId: String
) : BillingDelegate, a_2 {
    val billingRepository: BillingRepository by lazy(Ac.a_2.a.b()) {
        ((this as? lc.b_2)?.scope ?: getKoin().d().b()).c(BillingRepository::class, null, null)
    }
    private lateinit var billingClient: d_2
    override var subscribedMonthlyPack = false

    override var isBillingClientConnected: Boolean = false

    private val logger = MyLogger("")

    private val mPurchasesUpdatedListener = object : u_2 {
        lateinit var activityRef: WeakReference<Activity>
        lateinit var onSubscriptionUpdated: (Boolean) -> Unit

        override fun onPurchasesUpdated(
            billingResult: l_2,
            purchases: List<Purchase>?
        ) {
            logger.ii("onPurchasesUpdated[${billingResult.b()}], [$purchases]")
            if (billingResult.b() == 0 && purchases != null) {
                val found = purchases.firstOrNull {
                    it.b().contains(monthlyProductId)
                }
                if (found != null) {
                    // 未購入→購入完了のタイミング
                    logger.ii("purchased!")
                    subscribedMonthlyPack = true
                    BillingRepositoryUtil.acknowledgedAsync(found, billingClient)
                    onSubscriptionUpdated(true)
                    onSubscriptionUpdated2?.invoke(true)
                }
            }
        }

        var onSubscriptionUpdated2: ((Boolean) -> Unit)? = null

    }

    override fun prepareBillingClient(activity: j_2, onSubscriptionUpdated: (Boolean) -> Unit) {
        logger.dd("prepare billing client")

        val activityRef = WeakReference(activity)
        mPurchasesUpdatedListener.activityRef = WeakReference(activity)
        mPurchasesUpdatedListener.onSubscriptionUpdated = onSubscriptionUpdated

        val client = d_2.c(activity)
            .c(mPurchasesUpdatedListener)
            .b(n_2.c().b().a())
            .a()
        billingClient = client

        // Connects asynchronously; the result arrives in onBillingSetupFinished.
        client.f(object : com.android.billingclient.api.i_2 {
            override fun onBillingServiceDisconnected() {
                logger.dd("onBillingServiceDisconnected")
                isBillingClientConnected = false
            }

            override fun onBillingSetupFinished(billingResult: l_2) {
                logger.dd("result[${billingResult.b()}]")
                if (billingResult.b() == 0) {
                    isBillingClientConnected = true
                    val currentActivity = activityRef.get() ?: return
                    i_2.d(s_2.a(currentActivity)) {
                        checkPurchases(onSubscriptionUpdated)
                    }
                }
            }
        })
    }

    private suspend fun checkPurchases(onSubscriptionUpdated: (Boolean) -> Unit) {
        // 購入済みのアイテムを確認

        val purchasesResult = i_2.g(h0_2.a()) {
            h_2.d(
                billingClient,
                w_2.a().b("subs").a()
            )
        }
        logger.dd("purchasesResult, code[${purchasesResult.a().b()}], list[${A_2.q0(purchasesResult.b())}]")
        val found = purchasesResult.b().firstOrNull {
            it.b().contains(monthlyProductId)
        }
        if (found == null) {
            // 未購入または定期購入の解除済み
            logger.dd("IAB: 未購入または定期購入の解除済み(subscribed=${subscribedMonthlyPack})")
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
            billingRepository.saveSubscribedFlagToPreferences(found)
            onSubscriptionUpdated(true)
        }
    }

    override fun launchPurchaseDialog(activity: j_2, onSubscriptionStarted: () -> Unit) {
        i_2.d(s_2.a(activity), h0_2.c()) {
            val productDetails = getProductDetails(activity) ?: return@d
            val offers = productDetails.f()
            val offerToken = offers?.firstOrNull()?.c()
            if (offers == null || offerToken == null) {
                logger.ee("no offerToken")
                return@d
            }
            offers.forEachIndexed { index, offer ->
                logger.dd("[$index]: id[${offer.b()}], basePlan[${offer.a()}], phases[${offer.d().a().size}]")
            }

            val productDetailsParamsList = r_2.e(
                k_2.b_2.a()
                    .c(productDetails)
                    .b(offerToken)
                    .a()
            )

            val billingFlowParams =
                k_2.a()
                    .b(productDetailsParamsList)
                    .a()

            // launch the billing flow
            val result = billingClient.b(activity, billingFlowParams)
            logger.dd("launchPurchaseDialog[${result.b()}]")

            if (result.b() == 7) {
                // この場合には subscribed=true と見なしておく
                subscribedMonthlyPack = true
                PrefUtil.getSharedPreferences().edit {
                    putBoolean("Subscribed", true)
                }
                onSubscriptionStarted()
            }
            mPurchasesUpdatedListener.onSubscriptionUpdated2 = { billingSuccess ->
                if (billingSuccess) {
                    onSubscriptionStarted()
                    mPurchasesUpdatedListener.onSubscriptionUpdated2 = null
                }
            }
        }
    }

    override suspend fun getProductDetails(activity: j_2): o_2? {
        val result = i_2.g(h0_2.b()) {
            val productList = r_2.e(
                v_2.b_2.a()
                    .b(monthlyProductId)
                    .c("subs")
                    .a()
            )
            h_2.c(
                billingClient,
                v_2.a()
                    .b(productList)
                    .a()
            )
        }
        logger.dd("result[${result.a().b()}]")
        val productDetailsList = result.b()
        if (productDetailsList == null) {
            Toast.makeText(activity, "no details...", Toast.LENGTH_SHORT).show()
            return null
        }
        logger.ii("productDetailsList[${productDetailsList.size}]")
        val productDetails = productDetailsList.find {
            it.d() == monthlyProductId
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
        val offers = productDetails.f()
        logger.dd("offers[${offers?.size}]")
        return productDetails
    }
}
