package com.fennoria.pf_core

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabId
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.db_api.TabDataStore
import jp.quasatro.util.MyLogger
import jp.quasatro.util.MyContext
import android.widget.Toast
import com.fennoria.R
import twitter4j.TwitterException
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.SingleLiveEvent
import com.tortafen.cmp.Deck
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.get
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/** A pane of the deck as a fragment of the main screen: its list, its pull-to-refresh, its state. */
abstract class PagerFragmentImpl : Fragment(), SwipeRefreshLayout.OnRefreshListener, KoinComponent, CoroutineScope {
    override val coroutineContext: CoroutineContext get() = lifecycleScope.coroutineContext

    /** Where the pane's work runs: it ends with the pane. */
    val coroutineTarget by lazy { CoroutineTarget(this) }
    abstract val logger: MyLogger
    abstract val pagerFragmentViewModel: PagerFragmentViewModelImpl
    val mainActivityViewModel: MainActivityViewModelImpl by activityViewModel()
    val accountProvider: AccountProvider by inject()
    val paneInfo: PaneInfo get() = pagerFragmentViewModel.paneInfo
    val fennoRiaActivity get() = activity as? FennoRiaInterface
    val tabAccountIdWIN get() = paneInfo.accountKey
    val tabAccountId get() = tabAccountIdWIN.accountId

    /** Set while the view exists. */
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    lateinit var mRecyclerViewPresenter: RecyclerViewPresenter

    fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }

    /** It is the deck's current pane. */
    fun isCurrentFragment() = mainActivityViewModel.deck.run { tabs.value.getOrNull(current.value)?.pane } == paneInfo

    /** It became the deck's current pane. */
    abstract fun onActivatedOnViewPagerCompat()

    /** Cancels the pane's running fetch. */
    open fun doCancelTask() {
        pagerFragmentViewModel.currentJob?.cancel()
    }
}

/** A pane's state beside its rows: which pane, its tab in the database, its fetch and when it last fetched. */
class PagerFragmentViewModelImpl(val paneInfo: PaneInfo, val logger: MyLogger) : KoinComponent {
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    val paneType get() = paneInfo.type
    val tabServiceType get() = paneInfo.serviceType
    private val deck: Deck by inject()

    /** The pane's words changed: it empties and fetches anew. */
    val doForceReloadEvent = SingleLiveEvent()

    /** Puts the pane's search words in the deck's pane, which a new fragment of its tab is made from. */
    fun recreatePaneInfoJson() {
        deck.value.firstOrNull { it == paneInfo }?.param?.searchName = paneInfo.param.searchName
    }

    /** The message of the progress dialog that the pane shows; null: none. */
    val progressMessage = MutableLiveData<String?>()

    /** Runs [block] under a progress dialog of [message], which [block] may change. */
    suspend fun <T> progressDialog(message: String, block: suspend ((String) -> Unit) -> T): T {
        progressMessage.value = message
        try {
            return block { if (Looper.myLooper() == Looper.getMainLooper()) progressMessage.value = it else progressMessage.postValue(it) }
        } finally {
            progressMessage.value = null
        }
    }


    fun firebaseAnalyticsSelectItem(item: String) = get<FirebaseAnalyticsCompat>().selectItem(item)

    /** The pane's tab in the database, made on first use; none for a pane that keeps no rows. */
    val tabIdOrCreate: TabId? by lazy { paneInfo.tabKey?.let { tabDataStore.getTabIdOrCreate(it) } }

    /** The running fetch. */
    @Volatile
    var currentJob: Job? = null

    fun isCurrentJobRunning() = currentJob?.isActive == true

    /** Cancels the running fetch and forgets it. */
    fun clearCurrentJobInfo() {
        currentJob?.cancel()
        currentJob = null
    }

    /** When the pane last fetched (ms; 0: not yet). */
    var mLastLoadedTime = 0L
        private set

    fun setLastLoadedTime(time: Long = System.currentTimeMillis()) {
        mLastLoadedTime = time
    }

    val elapsedSecSinceLastLoaded get() = (System.currentTimeMillis() - mLastLoadedTime) / 1000

    /** Lets the main screen draw first when it has just started. */
    suspend fun delayForInitialDBLoad(mainActivityViewModel: MainActivityViewModelImpl) {
        if (System.currentTimeMillis() - mainActivityViewModel.mActivityStartedAt < 1000) delay(50)
    }

    /** Tells the user that a load failed ([e]: why, the service's own message where it has one). */
    fun handleException(e: Throwable?) {
        if (e is CancellationException) {
            logger.dd("cancelled")
            return
        }
        logger.ee("failed: $e")
        val message = (e as? TwitterException)?.errorMessage ?: e?.message ?: MyContext.getContext().getString(R.string.common_failed_message)
        Toast.makeText(MyContext.getContext(), message, Toast.LENGTH_LONG).show()
    }
}

/** Changes a pane's rows, keeping the set of their posts' ids in step; [onClear] forgets what else stood on the rows. */
class StatusListOperationDelegate(private val list: MutableList<ListData>, private val loadedIdSet: MutableSet<String>, private val onClear: () -> Unit = {}) {
    fun clear() {
        list.clear()
        loadedIdSet.clear()
        onClear()
    }

    fun add(row: ListData) {
        list += row
        if (row.id != "-1") loadedIdSet += row.id
    }

    fun addDummySpacer(ratio: Float) = add(DummySpacerListData(ratio))
}

object RestorePositionDetector {
    /** The row of the post [did], else that of the newest post older than it (ids grow with time); -1 if none. */
    fun findRestorePosition(list: List<ListData>, did: String, logger: MyLogger): Int {
        val exact = list.indexOfFirst { it.id == did }
        if (exact >= 0) return exact
        val id = did.toLongOrNull() ?: return -1
        return list.indexOfFirst { (it.id.toLongOrNull() ?: -1) in 0 until id }.also { logger.dd("no row [$did], the older one at [$it]") }
    }
}
