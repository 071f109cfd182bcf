package com.fennoria

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.util.Log
import androidx.core.view.WindowCompat
import androidx.work.PeriodicWorkRequest
import com.fennoria.domain.Theme
import org.koin.java.KoinJavaComponent
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.di.BillingDelegateResearchImpl
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.MyTrafficStatsInterface
import com.fennoria.shared_core.MyTrafficStats
import com.fennoria.shared_core.TPConfig
import com.fennoria.db_api.DBConfig
import com.fennoria.shared_api.ActivityProvider
import com.tortafen.cmp.Deck
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.db_api.AppDatabase
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.TabRecordToListDataConverter
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline.timeline.TimelineFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import com.fennoria.pf_tw.lists.TwListsFragmentViewModel
import com.fennoria.pf_tw.trend.TwTrendFragmentViewModel
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import com.tortafen.cmp.AdConsentManager
import com.fennoria.android_main.ui.AuthState
import com.fennoria.android_app_base.imageviewer.ImageViewerViewModel
import com.fennoria.android_main.Notifier
import com.tortafen.cmp.RegistryStore
import com.tortafen.cmp.StateStream
import com.tortafen.cmp.SyncService

/** The app's base: app-wide init and teardown that every flavour's Application shares; its edition. */
abstract class BaseApplication : Application(), AppBaseInterface {
    override fun onCreate() {
        super.onCreate()
        DBConfig.load()
        TPConfig.load()
    }

    override val fennoRiaEdition get() = GlobalContext.get().get<EditionDetector>().fennoRiaEdition

    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }
}

/** The Koin module that lists every type the app injects. */
object AppModule {
    @JvmField
    val module = module {
        single { AccountRepository(androidContext()) }
        single { ActivityProvider() }
        single { FirebaseAnalyticsCompat() }
        single { BillingRepository() }
        single<BillingDelegate> { BillingDelegateResearchImpl() }
        single { EditionDetector(get()) }
        single<MyTrafficStatsInterface> { MyTrafficStats(androidContext(), MyLogger("[traffic] ")) }
        single { OkHttpClient.Builder().addInterceptor(get<MyTrafficStatsInterface>().interceptor).build() }
        single { StateStream() }
        single { AppConfig(androidContext()) }
        single { RegistryStore(get()) }
        single { SyncService() }
        single { AdConsentManager(androidContext()) }
        single { Deck() }
        single { AccountProvider(get()) }
        single { AuthState(get()) }
        single { ThemeHelper() }
        viewModel { ImageViewerViewModel() }
        single { Notifier(androidContext()) }
        single { AppDatabase(androidContext()) }
        factory { (logger: MyLogger) -> TabDataStore(logger, get()) }
        factory { (logger: MyLogger) -> RawDataRepository(logger, get()) }
        single { TabRecordToListDataConverter() }
        viewModel { MainActivityViewModelImpl(get()) }
        viewModel { (pane: PaneInfo) -> TimelineFragmentViewModelImpl(PagerFragmentViewModelImpl(pane, MyLogger("[${pane.type}] "))) }
        viewModel { (pane: PaneInfo) -> TwTrendFragmentViewModel().apply { pagerFragmentViewModel = PagerFragmentViewModelImpl(pane, logger) } }
        viewModel { (pane: PaneInfo) -> TwListsFragmentViewModel().apply { pagerFragmentViewModel = PagerFragmentViewModelImpl(pane, logger) } }
    }
}

/** Device facts read once at start. */
object DeviceInfo {
    @JvmField
    var isTablet = false
}

/** Layout choices; [current] is the one in use. */
class LayoutSettings {
    @JvmField
    var isTablet = false

    companion object {
        @JvmField
        val current = LayoutSettings()
    }
}

/** Logger that writes to Android's log under [tag]. */
class Logger(val tag: String) {
    fun info(message: String) {
        Log.i(tag, message)
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }

    fun error(message: String) {
        Log.e(tag, message)
    }

    /** Logs the debug message that [message] makes. */
    fun debug(message: () -> String) {
        Log.d(tag, message())
    }

    /** Logs the message that [message] makes. */
    fun log(message: () -> String) {
        Log.i(tag, message())
    }

    /** Records, as a debug line, the message that [message] makes. */
    fun record(message: () -> Any) {
        Log.d(tag, message().toString())
    }

    fun logException(e: Throwable) {
        Log.e(tag, e.message, e)
    }

    /** Logs the message that [message] makes of the interval [intervalMillis]. */
    fun schedule(message: (Long) -> Any, intervalMillis: Long) {
        Log.i(tag, message(intervalMillis).toString())
    }
}

/** The kinds of screen a theme is set for, each with its style. */
enum class ThemeStyle(val style: Int) {
    /** A screen without a toolbar; the app's theme has none. */
    NoToolbar(R.style.Theme_FennoRia),

    /** A screen whose toolbar is its own content's (the main screen's deck). */
    WithToolbar(R.style.Theme_FennoRia),
}

/** Sets the app's theme on a screen: [applyTheme] before super.onCreate, [setup] after it. */
class ThemeHelper {
    fun applyTheme(activity: Activity, style: ThemeStyle) {
        activity.setTheme(style.style)
        ThemeState.update()
    }

    fun attach(activity: Activity, logger: MyLogger) {
        logger.dd("attach ${activity.javaClass.simpleName}")
    }

    /** Sets the system bars' icons to the theme's (dark icons on a light theme). */
    fun setup(activity: Activity, logger: Logger) {
        val theme = Theme.currentTheme
        val window = activity.window
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = theme.isLightTheme
        logger.info("theme: isLightTheme=${theme.isLightTheme}")
    }
}

/** The app's build and run-time environment. */
class AppConfig(context: Context) {
    @JvmField
    val environment: String = if (BuildInfo.isDebug(context)) "debug" else "release"

    /** The app's fixed settings: [intervalMillis] is its default interval of periodic work (WorkManager's shortest). */
    class Settings(val intervalMillis: Long)

    companion object {
        val settings = Settings(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS)
    }
}

object BuildInfo {
    @JvmStatic
    fun isDebug(): Boolean = isDebug(KoinJavaComponent.get<Context>(Context::class.java))

    fun isDebug(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}

/** Keeps [Theme.currentTheme] on the night mode of the app's configuration. */
object ThemeState {
    @JvmStatic
    fun update() {
        val uiMode = KoinJavaComponent.get<Context>(Context::class.java).resources.configuration.uiMode
        Theme.currentTheme = if (uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) Theme.dark else Theme.light
    }
}

/** The app's lazily made parts; [id] picks one. */
class AppComponentProvider(private val id: Byte) : () -> Any? {
    override fun invoke(): Any? = when (id.toInt()) {
        // The app's component: the started Koin
        12 -> GlobalContext.get()
        else -> throw IllegalArgumentException("AppComponentProvider $id")
    }
}
