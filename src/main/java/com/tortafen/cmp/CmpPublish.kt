package com.tortafen.cmp

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.fennoria.R
import com.fennoria.auth_api.Account
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_fediverse.Mastodon4jUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.domain_fediverse.MkyVisibilityType
import mastodon4j.api.entity.Status
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ServiceType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent
import twitter4j.StatusUpdate
import com.fennoria.AppConfig
import com.fennoria.ThemeHelper

/** How the post screen was started; CmpPublishActivity branches on the ordinals. */
enum class PublishMode { Share, ErrorRestore, Shortcut, Widget, LegacyAlias }

/** A post to restore after an error: its account, draft and the error. */
class PublishRequest(val accountIdWIN: AccountIdWIN, val text: String?, val draftKey: Long, val errorMessage: String?)

object PublishRequestFactory {
    /** The restore request, or null when the account is none or posting to its service is not supported. */
    @JvmStatic
    fun createDefault(accountIdWIN: AccountIdWIN?, text: String?, draftKey: Long, errorMessage: String?): PublishRequest? {
        val account = accountIdWIN?.let { KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java).getAccountByAccountId(it) }
        if (accountIdWIN == null || account?.serviceType !in PublishHelper.postableServices) return null
        return PublishRequest(accountIdWIN, text, draftKey, errorMessage)
    }
}

/** Opens another app's publish screen for an account; true when it opened. */
fun interface PublishLauncher {
    fun launch(account: AccountIdWIN, text: String?): Boolean
}

class PublishDependencies(val accounts: AccountRepository)

/** Posts from the post screens: text and media to the account's service (Twitter, Mastodon, Misskey), through its client. */
class PublishHelper(private val activity: Activity, private val logger: MyLogger, private val deps: PublishDependencies) {
    /** Posts to the account; null when it went, else the error's message. */
    suspend fun post(account: Account, text: String, mediaUris: List<String>): String? = withContext(Dispatchers.IO) {
        try {
            when (account.serviceType) {
                ServiceType.Twitter -> {
                    val twitter = Twitter4JUtil.getTwitterInstance(account.accountIdWIN.accountId)
                    val update = StatusUpdate(text)
                    val ids = mediaUris.map { uri ->
                        activity.contentResolver.openInputStream(Uri.parse(uri))!!.use { twitter.uploadMedia(Uri.parse(uri).lastPathSegment ?: "media", it).mediaId }
                    }
                    if (ids.isNotEmpty()) update.setMediaIds(*ids.toLongArray())
                    val status = twitter.updateStatus(update)
                    logger.dd("posted ${status.id} as @${account.screenName.value}")
                    null
                }
                // A toot or a note: the media go up first, public as nothing else is set
                ServiceType.Mastodon -> {
                    val client = Mastodon4jUtil.getMastodonClient(account.accountIdWIN, logger)
                    val ids = mediaUris.map { upload(it) { bytes, name, type -> client.media.uploadMedia(bytes, name, type).id } }
                    val status = client.statuses.postStatus(text, ids, Status.Visibility.Public)
                    logger.dd("posted ${status.id} as @${account.screenName.value}")
                    null
                }
                ServiceType.Misskey -> {
                    val misskey = Misskey4jUtil.getMisskeyInstance(account.accountIdWIN, logger)
                    val ids = mediaUris.map { upload(it) { bytes, name, type -> misskey.drive().createFile(bytes, name, type).id } }
                    val note = misskey.notes().create(text, ids, MkyVisibilityType.Public.rawValue, false)
                    logger.dd("posted ${note.id} as @${account.screenName.value}")
                    null
                }
                else -> activity.getString(R.string.publish_unsupported, account.serviceType.name)
            }
        } catch (e: Exception) {
            logger.ee(e)
            e.message ?: e.javaClass.simpleName
        }
    }

    /** Uploads the media at [uri] by [send] (its bytes, name and type); its id. */
    private fun upload(uri: String, send: (ByteArray, String, String) -> String): String {
        val u = Uri.parse(uri)
        val bytes = activity.contentResolver.openInputStream(u)!!.use { it.readBytes() }
        return send(bytes, u.lastPathSegment ?: "media", activity.contentResolver.getType(u) ?: "application/octet-stream")
    }

    fun postableAccounts(): List<Account> = deps.accounts.accounts.filter { it.serviceType in postableServices }

    companion object {
        val postableServices = setOf(ServiceType.Twitter, ServiceType.Mastodon, ServiceType.Misskey)
    }
}

/** The file the search screen's log goes to. */
object LogSettings {
    @JvmField
    var fileName: String? = null
}

/** The app's name as the logs and reports give it. */
object AppIdentity {
    @JvmField
    var name: String? = null
}

/** CmpPublishActivity's lazily injected parts; [id] picks one. */
class ActivityInjectLambda(private val activity: CmpPublishActivity, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        0 -> KoinJavaComponent.get<ThemeHelper>(ThemeHelper::class.java)
        1 -> KoinJavaComponent.get<AppConfig>(AppConfig::class.java)
        6 -> PublishDependencies(KoinJavaComponent.get(AccountRepository::class.java))
        else -> throw IllegalArgumentException("ActivityInjectLambda $id")
    }
}

/** 6: the accounts to post from, by service; 7: the other apps' publish screens, by service (none here). */
class ActivitySupplierLambda(private val activity: CmpPublishActivity, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        6 -> activity.publishHelper.postableAccounts().groupBy { it.serviceType }
        7 -> emptyMap<ServiceType, PublishLauncher>()
        else -> throw IllegalArgumentException("ActivitySupplierLambda $id")
    }
}

class ActivityEventLambda(private val activity: CmpPublishActivity, private val id: Byte) : AppEventListener {
    override fun onEvent(event: Any) = when (id.toInt()) {
        1 -> activity.logger.dd("event: $event")
        else -> throw IllegalArgumentException("ActivityEventLambda $id")
    }
}

/** 2: an app event's subscriber; 3: the post screen's content. */
class ActivityCallbackLambda(private val activity: CmpPublishActivity, private val id: Byte) : AppEventListener, (Composer, Int) -> Unit {
    override fun onEvent(event: Any) = when (id.toInt()) {
        2 -> activity.logger.dd("event: $event")
        else -> throw IllegalArgumentException("ActivityCallbackLambda $id")
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) = when (id.toInt()) {
        3 -> (content(activity) as (Composer, Int) -> Unit)(composer, changed)
        else -> throw IllegalArgumentException("ActivityCallbackLambda $id")
    }

    private fun content(activity: CmpPublishActivity): @Composable () -> Unit = { PublishScreen(activity) }
}

/** A picked image or video joins the post's media. */
class ActivityResultLambda(private val activity: CmpPublishActivity, private val id: Byte) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) = when (id.toInt()) {
        19 -> {
            val uri = result.data?.data
            if (result.resultCode == Activity.RESULT_OK && uri != null) {
                activity.sharedImageUris = activity.sharedImageUris + uri.toString()
                activity.mediaChanges.intValue++
            }
            Unit
        }
        else -> throw IllegalArgumentException("ActivityResultLambda $id")
    }
}

/** The log line when no other app's publish screen opened for the service. */
class ServiceNoticeLambda(private val serviceType: ServiceType, private val context: Context, private val id: Byte) : () -> String {
    override fun invoke(): String = when (id.toInt()) {
        18 -> "no publish screen for $serviceType"
        else -> throw IllegalArgumentException("ServiceNoticeLambda $id")
    }
}

/** Shows a post's outcome. */
fun toastPosted(context: Context, error: String?) {
    Toast.makeText(context, error ?: context.getString(R.string.publish_done), Toast.LENGTH_LONG).show()
}
