package com.fennoria.core_compose

import androidx.lifecycle.ViewModel
import jp.quasatro.util.MyLogger

/** The base of the view models of the Compose screens: each has its logger. */
abstract class ComposeViewModel : ViewModel() {
    abstract val logger: MyLogger
}
