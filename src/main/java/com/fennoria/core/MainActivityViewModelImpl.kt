package com.fennoria.core

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.FennoRiaEdition
import jp.quasatro.util.MyLogger
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent
import com.tortafen.cmp.Deck

/** The main screen's state that its panes share: the deck, their unread counts, the screen's events. */
class MainActivityViewModelImpl(val deck: Deck) : ViewModel() {
    /** When the main screen started: a pane reloaded just after keeps the position it restored. */
    val mActivityStartedAt = System.currentTimeMillis()

    /** The blank row below a list's last one, as a share of the list's height. */
    val dummySpacerRatio = 0.5f

    val setupSideMenuEvent = SingleLiveEvent()
    val notifyPagerDataSetChanged = SingleLiveEvent()
    val unreadCountUpdated = SingleLiveEvent()
    val bottomToolbarLoadingStateUpdated = SingleLiveEvent()

    /** The pane has [count] unread rows; its tab shows them. */
    fun setUnreadCount(paneInfo: PaneInfo, count: Int) {
        deck.unreadCounts.value += paneInfo to count
    }

    /** The deck lives in memory for the app's life (it is made from the accounts at the start): nothing to write. */
    fun saveDeckIfHome() {}
}

/** An event of a screen: its observers run at each [call]. */
class SingleLiveEvent : MutableLiveData<Unit>() {
    fun call() {
        value = Unit
    }
}

/** Where a pane's load of its rows from the database stands. */
class DBLoadState {
    enum class State { NotYet, Preparing, Running, Done }

    @Volatile
    var state = State.NotYet
        private set

    fun setNotYet() {
        state = State.NotYet
    }

    fun setPreparing() {
        state = State.Preparing
    }

    /** Starts a load: false when one runs already. */
    @Synchronized
    fun setRunning(): Boolean {
        if (state == State.Running) return false
        state = State.Running
        return true
    }

    fun setDone() {
        state = State.Done
    }

    fun isRunningOrPreparing() = state == State.Running || state == State.Preparing

    override fun toString() = state.name
}

/** The main screen as its panes see it. */
interface FennoRiaInterface {
    /** It is in the foreground (resumed). */
    val mIsForeground: Boolean
        get() = (this as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /** The main screen's strings (it is a Context). */
    fun getString(resId: Int): String

    fun getString(resId: Int, vararg formatArgs: Any?): String

    /** The app's edition, as the Application tells it. */
    val fennoRiaEdition: FennoRiaEdition
        get() = ((this as Context).applicationContext as AppBaseInterface).fennoRiaEdition

    /** The database of the panes' rows. */
    val databaseRepository: TabDataStore?
        get() = KoinJavaComponent.get(TabDataStore::class.java) { parametersOf(MyLogger("[DB] ")) }
}
