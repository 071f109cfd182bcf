package com.fennoria.android_main.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TabId
import com.fennoria.shared_api.ActivityProvider
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.java.KoinJavaComponent
import java.net.URLDecoder
import com.fennoria.BuildInfo
import com.tortafen.cmp.LaunchRequest
import com.fennoria.Logger
import com.tortafen.cmp.PendingLaunch

/** The app's static log: [si] is an info line under the calling class's tag. */
object AppLog {
    @JvmStatic
    fun si(message: String) {
        Log.i(getCallerTag(), message)
    }

    @JvmStatic
    fun printStackTrace(e: Throwable) {
        Log.w("AppLog", e)
    }

    /** "Class.method" of the caller of the method that asks. */
    @JvmStatic
    fun getCallerTag(): String {
        val frame = Throwable().stackTrace.firstOrNull { it.className != AppLog::class.java.name } ?: return "?"
        return frame.className.substringAfterLast('.') + "." + frame.methodName
    }
}

object LogWriter {
    @JvmStatic
    fun write(tag: String, callerTag: String, message: String) {
        Log.d(tag, callerTag + message)
    }
}

/** Debug logging is on in debug builds. */
object DebugMode {
    @JvmStatic
    fun isEnabled() = BuildInfo.isDebug()
}

/** Whether the user has logged in. */
class AuthState(private val accounts: AccountRepository) {
    fun isLoggedIn() = accounts.accounts.isNotEmpty()

    fun isCredentialsStored() = accounts.accounts.any { it.token.isNotEmpty() }
}

/** The stored accounts, each as its home pane. */
object PaneRegistry {
    @JvmStatic
    fun getAccountList(): ArrayList<PaneInfo> = ArrayList(
        KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java).accounts.mapNotNull { a ->
            PaneType.homeOf(a.serviceType)?.let { PaneInfo(it, a.accountIdWIN, a.serviceType) }
        },
    )
}

/** The search pane of a service. */
object PaneMapper {
    class Mapping(@JvmField val paneType: PaneType)

    @JvmStatic
    fun map(serviceType: ServiceType) = Mapping(
        when (serviceType) {
            ServiceType.Twitter -> PaneType.TW_SEARCH
            ServiceType.Mastodon -> PaneType.MST_SEARCH
            ServiceType.Misskey -> PaneType.MKY_SEARCH
            else -> throw IllegalArgumentException("no search pane for $serviceType")
        },
    )
}

/** A pane's data: its type's key, its ids and arguments. */
@Serializable
data class PaneData(val paneType: String, val ids: List<String>, val arguments: Map<String, String>)

/** Builds a pane's data (JSON) from its type and arguments. */
class PaneBuilder(private val paneType: PaneType) {
    val arguments = Arguments()

    class Arguments {
        val ids = mutableListOf<String>()
        val values = linkedMapOf<String, String>()

        fun addId(id: String) {
            ids += id
        }

        fun put(key: String, value: String) {
            values[key] = value
        }
    }

    fun build(): String = Json.encodeToString(PaneData(paneType.key, arguments.ids, arguments.values))
}

enum class TabKind { ANY_ONE_TAB }

/** A request to show a pane ([paneData]) of an account on a tab of the given kind. */
@Serializable
data class SearchRequest(
    val kind: TabKind,
    val query: String?,
    val title: String?,
    val createdAt: Long,
    val accountIdWIN: AccountIdWIN?,
    val userId: String?,
    val listId: String?,
    val paneData: String?,
    val temporary: Boolean,
)

/** Opens an account's panes on the main screen. */
class PaneOpener(private val logger: Logger, private val activity: Activity) {
    fun open(account: AccountIdWIN, tabIds: List<TabId>) {
        val type = KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java)
            .getAccountByAccountId(account)?.let { PaneType.homeOf(it.serviceType) }
        logger.info("open panes of $account: $type")
        PendingLaunch.request = LaunchRequest(tabIds, account, type, null)
        activity.startActivity(KoinJavaComponent.get<ActivityProvider>(ActivityProvider::class.java).createMainActivityIntent(activity))
    }
}

/** Carries a share's EXTRA_STREAM (one Uri or a list) into the SHARE_STREAM_URIS list the post screen reads. */
object IntentCopier {
    @JvmStatic
    fun copy(from: Intent, to: Intent) {
        val uris: List<Uri>? = if (Build.VERSION.SDK_INT >= 33) {
            from.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                ?: from.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { listOf(it) }
        } else {
            @Suppress("DEPRECATION")
            runCatching { from.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) }.getOrNull()
                ?: from.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { listOf(it) }
        }
        if (uris != null) {
            to.putStringArrayListExtra("SHARE_STREAM_URIS", ArrayList(uris.map { it.toString() }))
            to.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}

/** Parses X's web-intent URLs: `hashtags` is a comma-separated list. */
class WebIntentParser {
    @JvmField
    val logger = Logger("WebIntentParser")

    companion object {
        @JvmStatic
        fun splitHashtags(values: List<String>?): ArrayList<String>? = values?.firstOrNull()?.let { v ->
            ArrayList(URLDecoder.decode(v, "UTF-8").split(",").map { it.trim() }.filter { it.isNotEmpty() })
        }
    }
}

class ParsedIntent(@JvmField val hashtags: ArrayList<String>?, @JvmField val text: String?, @JvmField val url: String?)

object RegexUtil {
    /** The [group] of the first match of [pattern] in [input], or [default]. */
    @JvmStatic
    fun findFirstGroup(pattern: String, group: Int, input: String, default: String?): String? =
        Regex(pattern).find(input)?.groupValues?.getOrNull(group) ?: default
}

/** The trampolines' result callbacks: the forwarded screen is done, so the trampoline finishes. */
class ResultCallback(private val activity: Activity, private val id: Byte) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) = when (id.toInt()) {
        20, 21 -> activity.finish()
        else -> throw IllegalArgumentException("ResultCallback $id")
    }
}

/** "#tag" for a hashtag. */
class TagFormatter(private val id: Byte) : (String) -> CharSequence {
    override fun invoke(tag: String): CharSequence = when (id.toInt()) {
        7 -> "#$tag"
        else -> throw IllegalArgumentException("TagFormatter $id")
    }
}

/** The trampolines' lazily injected parts; [id] picks one. */
class LazyServiceFactory(private val activity: Activity, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        0 -> KoinJavaComponent.get<ActivityProvider>(ActivityProvider::class.java)
        2 -> KoinJavaComponent.get<AccountProvider>(AccountProvider::class.java)
        else -> throw IllegalArgumentException("LazyServiceFactory $id")
    }
}

class ShortcutServiceFactory(private val activity: Activity, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        0 -> KoinJavaComponent.get<AccountProvider>(AccountProvider::class.java)
        1 -> KoinJavaComponent.get<ActivityProvider>(ActivityProvider::class.java)
        else -> throw IllegalArgumentException("ShortcutServiceFactory $id")
    }
}

class IntentBuilderFactory(private val activity: Activity, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        3 -> KoinJavaComponent.get<ActivityProvider>(ActivityProvider::class.java)
        else -> throw IllegalArgumentException("IntentBuilderFactory $id")
    }
}

/** 6: the auth state; 5: the log line of a relogin notification. */
class ComponentFactory(private val arg: Any, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        5 -> "relogin: $arg"
        6 -> KoinJavaComponent.get<AuthState>(AuthState::class.java)
        else -> throw IllegalArgumentException("ComponentFactory $id")
    }
}

/** The trampolines' log lines; [id] picks one. */
class EventFactory(private val type: Int, private val id: Byte) : () -> String {
    override fun invoke(): String = when (id.toInt()) {
        1 -> "NOTIFICATION_TYPE[$type]"
        else -> throw IllegalArgumentException("EventFactory $id")
    }
}

class PaneEventFactory(private val paneType: PaneType, private val account: AccountIdWIN, private val id: Byte) : () -> String {
    override fun invoke(): String = when (id.toInt()) {
        0, 1 -> "type ${id + 1}: paneType[$paneType], account[$account]"
        else -> throw IllegalArgumentException("PaneEventFactory $id")
    }
}

/** The log lines of an account's or a post's target: 6 its tab ids and account, 7 its account and instance, 8 a post's id and the shared text. */
class AccountEventFactory(private val first: Any, private val second: Any, private val id: Byte) : () -> String {
    override fun invoke(): String = when (id.toInt()) {
        6 -> "tabIds[${(first as Array<*>).joinToString()}], accountId[$second]"
        7 -> "account panes: $first@$second"
        8 -> "tweet id [$first] from the shared text [$second]"
        else -> throw IllegalArgumentException("AccountEventFactory $id")
    }
}

class TweetEventFactory(private val tweetId: Long, private val id: Byte) : () -> String {
    override fun invoke(): String = when (id.toInt()) {
        3 -> "tweet_id[$tweetId]"
        else -> throw IllegalArgumentException("TweetEventFactory $id")
    }
}
