package com.tortafen.cmp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fennoria.auth_api.Account
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.TabId
import com.fennoria.login_tw.OAuthActivity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import jp.quasatro.util.ConfigValue
import jp.quasatro.util.loadBooleanValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.Koin
import org.koin.java.KoinJavaComponent
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.fennoria.AppConfig
import com.fennoria.android_main.IntervalNotification
import com.fennoria.Logger
import com.fennoria.ThemeHelper

/** The app's settings that the main screen reads. */
object AppSettings {
    /** Debug builds only: asks for ad consent as if the device were in the EEA. */
    @JvmField
    val eeaConsentTest = ConfigValue(false, "EeaConsentTest").apply { loadBooleanValue(PrefUtil.getSharedPreferences()) }

    @JvmStatic
    fun volumeUpAction() = volumeKeyAction("VolumeUpAction")

    @JvmStatic
    fun volumeDownAction() = volumeKeyAction("VolumeDownAction")

    private fun volumeKeyAction(key: String): VolumeKeyAction {
        val name = PrefUtil.getSharedPreferences().getString(key, null)
        return VolumeKeyAction.entries.firstOrNull { it.name == name } ?: VolumeKeyAction.Default
    }
}

/**
 * What a volume key does on the main screen. The main screen branches on the ordinals: Default
 * and SystemVolume go to the system; the tab moves are taken on key-up; the scrolls on key-down.
 */
enum class VolumeKeyAction {
    Default,
    NextTab,
    PreviousTab,
    SystemVolume,
    ScrollUp,
    ScrollDown,
    PageUp,
    PageDown,
}

/** The screen's handler of volume-key actions; true when it took the action. */
object VolumeKeyHandlers {
    @JvmField
    var handler: ((VolumeKeyAction) -> Boolean)? = null
}

/** A request to open a pane or tabs on the main screen, left by a trampoline or a notification tap. */
@Serializable
data class LaunchRequest(
    val tabIds: List<TabId>,
    val account: AccountIdWIN?,
    val paneType: PaneType?,
    val searchRequestJson: String?,
)

/** What the main screen does at its next resume: open [request], log [account] in again. */
object PendingLaunch {
    @JvmField
    var request: LaunchRequest? = null

    @JvmField
    var account: AccountIdWIN? = null
}

object DeckParamBuilder {
    /** The deck param (JSON) that opens the request's tabs or pane; null when it names neither. */
    @JvmStatic
    fun build(request: LaunchRequest, koin: Koin, logger: Logger): String? {
        if (request.tabIds.isEmpty() && (request.account == null || request.paneType == null && request.searchRequestJson == null)) {
            logger.warn("DeckParam: no tab and no pane in $request")
            return null
        }
        return Json.encodeToString(request)
    }
}

/** Logs the main screen's state changes of the logged-in accounts; [StateStream] carries them. */
class StateStream : MutableLiveData<List<Account>>()

/**
 * The session of the main screen: [refresh] reads the stored accounts into the screen's state;
 * [callback] lets other screens ask for that. The second form checks the environment.
 */
class SessionManager private constructor(
    private val activity: CmpActivity?,
    private val logger: Logger,
    private val stream: StateStream?,
    private val environment: String?,
) {
    constructor(activity: CmpActivity, logger: Logger, stream: StateStream) : this(activity, logger, stream, null)
    constructor(logger: Logger, environment: String) : this(null, logger, null, environment)

    @JvmField
    val callback = SessionCallback { refresh() }

    fun refresh() {
        stream?.value = KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java).accounts
    }

    fun check() {
        logger.info("environment: $environment")
    }
}

fun interface SessionCallback {
    fun onSessionChanged()
}

object ActiveSession {
    @JvmField
    var callback: SessionCallback? = null
}

object CurrentActivity {
    @JvmField
    var activity: Activity? = null
}

/** The open activities of the app, each until it is destroyed. */
object ActivityRegistry {
    @JvmField
    val entries = ArrayList<WeakReference<Activity>>()

    @JvmStatic
    fun register(activity: Activity) {
        entries += WeakReference(activity)
        (activity as LifecycleOwner).lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                entries.removeAll { it.get() == null || it.get() === activity }
            }
        })
    }
}

/** Logs an activity's lifecycle. */
object ActivityWatcher {
    @JvmStatic
    fun watch(activity: Activity) {
        val logger = Logger(activity.javaClass.simpleName)
        (activity as LifecycleOwner).lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = logger.info("resumed")
            override fun onPause(owner: LifecycleOwner) = logger.info("paused")
        })
    }
}

fun interface AppEventListener {
    fun onEvent(event: Any)
}

/** App-wide events; each subscriber gets them until it unsubscribes. */
class AppEventStream {
    private val subscribers = mutableListOf<AppEventListener>()

    fun subscribe(subscriber: AppEventListener): () -> Unit {
        subscribers += subscriber
        return { subscribers -= subscriber }
    }
}

object AppEvents {
    @JvmField
    val primary = AppEventStream()

    @JvmField
    val secondary = AppEventStream()
}

/** Ad consent: the consent request needs the activity; the status it got is kept. */
class AdConsentManager(@JvmField val context: Context) {
    @JvmField
    var activityRef: WeakReference<Activity>? = null
    var consentStatus = ConsentInformation.ConsentStatus.UNKNOWN

    companion object {
        /** Hashed ids of the devices that get test consent forms. */
        @JvmField
        val testDeviceIds = mutableListOf<String>()
    }
}

/** Schedules the interval notification worker from the settings, and records its next run. */
object WorkScheduler {
    const val WORK_NAME = "IntervalNotification"

    @JvmStatic
    fun schedule(logger: Logger, context: Context) {
        val prefs = PrefUtil.getSharedPreferences()
        val minutes = prefs.getString("NotificationIntervalMinutes", null)?.toLongOrNull() ?: 15L
        IntervalNotification(logger, context).schedule(TimeUnit.MINUTES.toMillis(minutes), true)
    }

    @JvmStatic
    fun cancel(logger: Logger, context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        PrefUtil.getSharedPreferences().edit().remove("NextWorkerRunAt").apply()
        logger.info("interval notification cancelled")
    }
}

enum class WorkState { RUNNING, IDLE }

class WorkStateReader(private val logger: Logger, private val context: Context) {
    fun currentState(): WorkState {
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WorkScheduler.WORK_NAME).get()
        return if (infos.any { it.state == WorkInfo.State.RUNNING }) WorkState.RUNNING else WorkState.IDLE
    }
}

/** The interval worker's state as the settings screen shows it. */
data class WorkerStatus(val message: CharSequence?, val nextRunAt: Long, val enabled: Boolean, val running: Boolean)

/** The app's background services: the registry and the worker's status. */
class SyncService {
    @JvmField
    var registryCallback: RegistryCallback? = null

    @JvmField
    var activityCallback: (() -> Unit)? = null

    @JvmField
    val workerStatus = MutableStateFlow<WorkerStatus?>(null)
}

/** The accounts' registry as last loaded; [version] moves on each load. */
class RegistryStore(private val accounts: AccountRepository) {
    var version = 0
        private set

    fun load(): List<Account> = accounts.accounts.also { version++ }
}

/** Cloud sync of the app's settings: optional, nothing registers it here. */
class CloudSync

/** The deep links: design imports go to [designImports]; other URLs to [handlers]. */
object DeepLinks {
    @JvmField
    val log = Logger("DeepLinks")

    @JvmField
    val designImports = MutableStateFlow<String?>(null)

    /** The deep-link handlers registered now (in Koin), each true when it took the URL. */
    @JvmField
    val handlers = object : Lazy<List<(String) -> Boolean>> {
        override val value get() = KoinJavaComponent.getKoin().getAll<(String) -> Boolean>()

        override fun isInitialized() = true
    }
}

class UrlMatcher(private val regex: Regex) {
    fun matches(url: String) = regex.matches(url)
}

object DesignImport {
    @JvmField
    val matcher: Lazy<UrlMatcher> = lazy { UrlMatcher(Regex("fennoria://design/import\\?.+")) }
}

/** CmpActivity's lazily injected parts; [id] picks one. */
class ActivityInitializer(private val activity: CmpActivity, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        11 -> KoinJavaComponent.get<StateStream>(StateStream::class.java)
        12 -> KoinJavaComponent.get<ThemeHelper>(ThemeHelper::class.java)
        13 -> KoinJavaComponent.get<AppConfig>(AppConfig::class.java)
        else -> throw IllegalArgumentException("ActivityInitializer $id")
    }
}

/** CmpActivity's logger (7). */
class LoggerProvider(private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        7 -> Logger("CmpActivity")
        else -> throw IllegalArgumentException("LoggerProvider $id")
    }
}

class SettingsProvider(private val id: Byte) : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = when (id.toInt()) {
        24 -> PrefUtil.getSharedPreferences()
        else -> throw IllegalArgumentException("SettingsProvider $id")
    }
}

/** Logs the new next run of the interval worker. */
class LogMessage(private val time: Long, private val id: Byte) : () -> String {
    override fun invoke(): String = when (id.toInt()) {
        6 -> "NextWorkerRunAt moved: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))
        else -> throw IllegalArgumentException("LogMessage $id")
    }
}

/** CmpActivity's callbacks: each refreshes its session (accounts and deck) when called. */
class ActivityAction(private val activity: CmpActivity, private val id: Byte) : () -> Unit {
    override fun invoke() = when (id.toInt()) {
        0, 3 -> activity.sessionManager.refresh()
        else -> throw IllegalArgumentException("ActivityAction $id")
    }
}

class ActivityListener(private val activity: CmpActivity, private val id: Byte) : AppEventListener {
    override fun onEvent(event: Any) = when (id.toInt()) {
        1 -> {
            activity.logger().info("event: $event")
            activity.sessionManager.refresh()
        }
        else -> throw IllegalArgumentException("ActivityListener $id")
    }
}

/** CmpActivity's functions: 0 is the screen's content (the deck), 2 an app event's subscriber. */
class ActivityFunction(private val activity: CmpActivity, private val id: Byte) : AppEventListener, (Composer, Int) -> Unit {
    override fun onEvent(event: Any) = when (id.toInt()) {
        2 -> {
            activity.logger().info("event: $event")
            activity.sessionManager.refresh()
        }
        else -> throw IllegalArgumentException("ActivityFunction $id")
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) = when (id.toInt()) {
        0 -> (content as (Composer, Int) -> Unit)(composer, changed)
        else -> throw IllegalArgumentException("ActivityFunction $id")
    }

    private companion object {
        val content: @Composable () -> Unit = { DeckScreen(KoinJavaComponent.get<Deck>(Deck::class.java)) }
    }
}

/** The registry's change callback: the main screen reloads. */
class RegistryCallback(private val activity: CmpActivity, private val store: RegistryStore, private val id: Byte) : () -> Unit {
    override fun invoke() = when (id.toInt()) {
        9 -> activity.logger().info("registry v${store.version}: ${store.load().size} accounts")
        else -> throw IllegalArgumentException("RegistryCallback $id")
    }
}

/** Loads the registry when the main screen starts. */
class RegistryTask(private val store: RegistryStore, private val activity: CmpActivity, private val id: Byte) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = when (id.toInt()) {
        1 -> activity.logger().info("registry loaded: ${store.load().size} accounts")
        else -> throw IllegalArgumentException("RegistryTask $id")
    }
}

class CloudSyncTask(private val cloud: CloudSync, private val activity: CmpActivity, private val done: () -> Unit) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = done()
}

/** Accounts change: the deck follows them, and cloud sync (when there is one) is told. */
class StateObserver(private val activity: CmpActivity, private val cloud: CloudSync?, private val id: Byte) : Observer<List<Account>> {
    override fun onChanged(value: List<Account>) = when (id.toInt()) {
        19 -> {
            KoinJavaComponent.get<Deck>(Deck::class.java).setAccounts(value)
            activity.logger().info("accounts: ${value.size}" + if (cloud != null) ", cloud sync on" else "")
        }
        else -> throw IllegalArgumentException("StateObserver $id")
    }
}

/** Work on the main screen's scope: 21 opens a deck param's tab, 22 logs an account in again. */
class ActivityTask(private val activity: CmpActivity, private val arg: Any, private val id: Byte) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = when (id.toInt()) {
        21 -> KoinJavaComponent.get<Deck>(Deck::class.java).open(Json.decodeFromString<LaunchRequest>(arg as String))
        22 -> activity.startActivity(
            Intent(activity, OAuthActivity::class.java)
                .putExtra("FORCE_LOGIN", true)
                .putExtra("CallbackUrl", "fennoria://oauth/twitter"),
        )
        else -> throw IllegalArgumentException("ActivityTask $id")
    }
}

/** Reads whether the interval worker is enabled, then publishes its status (see scheduleNextRun). */
class WorkerStatusTask(
    private val activity: CmpActivity,
    private val sync: SyncService,
    private val nextRunTime: Long,
    private val running: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val enabled = PrefUtil.getSharedPreferences().getBoolean("UseIntervalNotification", false)
        activity.cachedEnabled = enabled
        activity.launchPending = false
        sync.workerStatus.value = WorkerStatus(null, nextRunTime, enabled, running)
    }
}

/** The consent request's answers: the status is kept; a failure is logged. */
class ConsentInfoCallback(private val activity: CmpActivity, private val ads: AdConsentManager, private val id: Byte) :
    ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentInfoUpdateSuccess() = when (id.toInt()) {
        5 -> {
            ads.consentStatus = UserMessagingPlatform.getConsentInformation(ads.context).consentStatus
            activity.logger().info("ad consent: status=${ads.consentStatus}")
        }
        else -> throw IllegalArgumentException("ConsentInfoCallback $id")
    }
}

class EventCallback(private val owner: Any, private val id: Byte) :
    ConsentInformation.OnConsentInfoUpdateFailureListener, ActivityResultCallback<ActivityResult> {
    override fun onConsentInfoUpdateFailure(error: FormError) = when (id.toInt()) {
        11 -> Logger("AdConsent").warn("ad consent failed: ${error.errorCode} ${error.message}")
        else -> throw IllegalArgumentException("EventCallback $id")
    }

    override fun onActivityResult(result: ActivityResult) = when (id.toInt()) {
        18 -> (owner as CmpActivity).logger().info("activity result: ${result.resultCode}")
        else -> throw IllegalArgumentException("EventCallback $id")
    }
}
