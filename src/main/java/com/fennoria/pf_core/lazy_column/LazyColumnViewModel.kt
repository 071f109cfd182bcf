package com.fennoria.pf_core.lazy_column

import com.fennoria.auth_api.AccountProvider
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** The view model of a pane whose screen is a Compose list: its loading, its pull-to-refresh, its scroll position. */
abstract class LazyColumnViewModel : ComposeViewModel(), KoinComponent {
    override val logger = MyLogger("[${javaClass.simpleName}] ")

    val accountProvider: AccountProvider by inject()

    /** The pane's state beside its rows; its host fragment sets it. */
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl

    abstract val itemCount: Int

    /** The blank space below the last row, as a share of the screen's height. */
    var dummySpacerRatioForCompose = 0f

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /** The first row in view, as the screen tells it. */
    var scrollPosition = 0
        private set

    /** A row the screen scrolls to. */
    val scrollPositionToScreen = MutableSharedFlow<Int>()

    fun updateScrollPositionFromScreen(index: Int) {
        scrollPosition = index
    }

    /** Loads the rows when the pane shows. */
    open fun startInitialLoader() {}

    /** Loads the rows again (the pull-to-refresh). */
    open fun refresh() {}

    /** Runs [block] as the pane's load, with the spinner shown; a failure is told to the user. */
    suspend fun withRefreshing(block: suspend () -> Boolean): Boolean {
        _isRefreshing.value = true
        pagerFragmentViewModel.currentJob = currentCoroutineContext()[Job]
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            pagerFragmentViewModel.handleException(e)
            false
        } finally {
            pagerFragmentViewModel.currentJob = null
            _isRefreshing.value = false
        }
    }
}
