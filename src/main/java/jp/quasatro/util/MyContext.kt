package jp.quasatro.util

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The application's context, for code that has none at hand. */
object MyContext : KoinComponent {
    @JvmStatic
    fun getContext(): Context = get()
}
