package com.fennoria.core_compose

import androidx.lifecycle.ViewModel
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableStateFlow

/** The base of the view models of the Compose screens: each has its logger. */
abstract class ComposeViewModel : ViewModel() {
    abstract val logger: MyLogger

    /** A screen recomposes as this counts up. */
    val redrawCount = MutableStateFlow(0)
}
