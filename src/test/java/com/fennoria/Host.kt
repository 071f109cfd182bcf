package com.fennoria

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.CancellationException
import androidx.compose.ui.platform.ViewRootForTest
import androidx.startup.InitializationProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.fennoria.common.util.PrefUtil
import com.socdm.d.adgeneration.rewardedad.ADGRewardedAd
import com.socdm.d.adgeneration.rewardedad.ADGRewardedAdError
import com.socdm.d.adgeneration.rewardedad.ADGRewardedAdLoadListener
import com.socdm.d.adgeneration.rewardedad.ADGRewardedAdRequest
import com.socdm.d.adgeneration.rewardedad.ADGRewardedAdResponseInfo
import com.socdm.d.adgeneration.rewardedad.ADGRewardedAdShowListener
import jp.obnotia.sscore.SdkTestHost
import jp.obnotia.sscore.adrequest.SSCoreAdServerDomain
import jp.obnotia.sscore.adrequest.SSCoreChildDirected
import jp.obnotia.sscore.adrequest.SSCoreNonRewardedAdClient
import jp.obnotia.sscore.adrequest.SSCorePermissionValidator
import jp.obnotia.sscore.adrequest.SSCoreRewardedAdClient
import jp.obnotia.sscore.http.SSCoreHttpRequest
import jp.obnotia.sscore.tracking.SSCoreTrackingEventSender
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.FediverseStandInServer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import standin.StandInServer
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import org.koin.java.KoinJavaComponent
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Plays Android's part around the app under Robolectric, for `./run` and the tests: starts
 * activities the way the activity manager does (a new one, or onNewIntent for a single-top or
 * single-task one), acts as the browser for http(s) VIEW intents, sends broadcasts, runs workers,
 * and clicks, types and presses back like a user. Servers are the loopback stand-in.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class Host {
    val app get() = RuntimeEnvironment.getApplication()
    val server get() = SERVER
    val fediverse get() = FEDIVERSE
    val adServer get() = SdkTestHost.server

    init {
        SERVER.baseUrl()
        FEDIVERSE.baseUrl()
        // A device draws an endless animation (a spinner, a drop-down's watch of its place) frame by frame;
        // the host runs the looper until it is quiet: such animations stop at once
        WindowRecomposerPolicy.setFactory(object : WindowRecomposerFactory {
            override fun createRecomposer(windowRootView: View) = windowRootView.createLifecycleAwareWindowRecomposer(NoEndlessAnimations)
        })
        // Android creates the manifest's content providers before the app runs; WorkManager starts in this one
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fennoria.androidx-startup")
        // and grants it the install-time permissions that its manifest asks for
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED)
        // on Wi-Fi with Internet access: the loopback servers are reachable
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        SdkTestHost.installVideoDecoder()
    }
    val controllers = mutableListOf<ActivityController<out Activity>>()
    private var logsShown = 0

    /** The text of the page the browser showed last. */
    var page = ""
    private var shots = 0

    val foreground: Activity? get() = controllers.lastOrNull { !it.get().isFinishing }?.get()
    private val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Runs a step given as `./run` words (see README). */
    fun step(words: List<String>) {
        val rest = words.drop(1)
        when (words[0]) {
            "start" -> start(intentOf(rest))
            "broadcast" -> broadcast(intentOf(rest))
            "work" -> println("work result: ${work(intentOf(rest))}")
            "click" -> click(rest.joinToString(" "))
            "type" -> type(rest.joinToString(" "))
            "back" -> back()
            "pull" -> pull()
            "signin" -> server.signIn(rest.single())
            "pref" -> PrefUtil.getSharedPreferences().edit().apply {
                // A switch of the settings screen keeps a boolean
                if (rest[1] == "true" || rest[1] == "false") putBoolean(rest[0], rest[1].toBoolean()) else putString(rest[0], rest[1])
            }.apply()
            "post" -> {
                // post NAME [--reply ID] [--place WOEID] [--media NAME,NAME...] TEXT
                var i = 1
                val options = mutableMapOf<String, String>()
                while (rest[i].startsWith("--")) options[rest[i]] = rest[i + 1].also { i += 2 }
                val post = server.post(server.signIn(rest[0]), rest.drop(i).joinToString(" "), options["--reply"]?.toLong() ?: 0,
                    options["--media"]?.split(",").orEmpty())
                options["--place"]?.let { server.placePost(post, it.toInt()) }
            }
            "account" -> account(FediverseStandInServer.Service.valueOf(rest[0].replaceFirstChar { it.uppercase() }), rest[1])
            // A post on the stand-in's Mastodon or Misskey instance, with a photo after --photo
            "toot", "note" -> (rest[1] == "--photo").let { photo ->
                val service = if (words[0] == "toot") FediverseStandInServer.Service.Mastodon else FediverseStandInServer.Service.Misskey
                fediverse.post(service, rest[0], rest.drop(if (photo) 2 else 1).joinToString(" "), if (photo) 1 else 0)
            }
            "hold" -> click(rest.joinToString(" "), true)
            "allow" -> allow()
            "location" -> location(rest[0].toDouble(), rest[1].toDouble())
            "ad" -> ad(rest)
            // Time passes on the main thread's clock (a video plays meanwhile), a quarter second at a time
            "wait" -> repeat(rest.single().toInt() * 4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
            else -> error("unknown step ${words[0]}")
        }
        settle()
    }

    /**
     * An intent from `am`'s words: -n, -a, -d, -t, -c, --es/--ei/--el/--ez/--esa/--eu/--eua key value;
     * `{server}` in a word stands for the stand-in server's base URL.
     */
    fun intentOf(given: List<String>): Intent {
        val words = given.map { it.replace("{server}", server.baseUrl()) }
        val intent = Intent()
        var i = 0
        fun next() = words[++i]
        while (i < words.size) {
            when (val w = words[i]) {
                "-n" -> intent.component = ComponentName(app.packageName, next())
                "-a" -> intent.action = next()
                "-d" -> intent.data = Uri.parse(next())
                "-t" -> intent.setDataAndType(intent.data, next())
                "-c" -> intent.addCategory(next())
                "--es" -> intent.putExtra(next(), next())
                "--ei" -> intent.putExtra(next(), next().toInt())
                "--el" -> intent.putExtra(next(), next().toLong())
                "--ez" -> intent.putExtra(next(), next().toBoolean())
                "--esa" -> intent.putExtra(next(), next().split(",").toTypedArray())
                "--eu" -> intent.putExtra(next(), Uri.parse(next()))
                "--eua" -> intent.putParcelableArrayListExtra(next(), ArrayList(next().split(",").map(Uri::parse)))
                else -> if (intent.component == null && !w.startsWith("-")) {
                    intent.component = ComponentName(app.packageName, w)
                } else error("unknown word $w")
            }
            i++
        }
        return intent
    }

    /**
     * The ad SDK's example, a host app's part: `rewarded [PLACEMENT]` and `nonrewarded [PLACEMENT]`
     * request an ad from the stand-in's domain (consent by region), `consent COUNTRY` asks whether
     * consent is needed where the stand-in places the device, `track NAME` sends a beacon, `show
     * [PLACEMENT]` loads a rewarded ad through ADGRewardedAd and shows it on the foreground activity;
     * each prints what comes back.
     */
    private fun ad(words: List<String>) {
        val domain = SSCoreAdServerDomain(adServer.baseUrl())
        val consent = SSCoreUserConsentManager.createInstance(app)
        val placement = words.getOrElse(1) { "" }
        var done = false
        val print = { text: String -> println(text).also { done = true } }
        when (words[0]) {
            "rewarded" -> SSCoreRewardedAdClient.defaultInstance(app, domain, SSCorePermissionValidator(app), consent)
                .requestRewardedAd(placement, "1.0", false, SSCoreChildDirected.NO, SSCoreUnderAgeOfConsent.UNKNOWN, null) { json, error ->
                    print("rewarded ad: ${json?.toString(2) ?: error}")
                }
            "nonrewarded" -> SSCoreNonRewardedAdClient.defaultInstance(app, domain, SSCorePermissionValidator(app))
                .requestNonRewardedAd(placement, "1.0", completable = object : SSCoreNonRewardedAdClient.Completable {
                    override fun onComplete(result: jp.obnotia.sscore.type.Result<org.json.JSONObject, Throwable>) =
                        print("non-rewarded ad: ${result.data.maybe()?.toString(2) ?: result.error.maybe()}")
                })
            "consent" -> {
                adServer.setRegion(words[1], "")
                consent.shouldRequestConsent { print("consent required in ${words[1]}: $it") }
            }
            "track" -> SSCoreTrackingEventSender().sendEvent("${adServer.baseUrl()}/beacon/${words[1]}", SSCoreHttpRequest.Method.GET) {
                print("tracking event ${words[1]}: ${it.maybe() ?: "sent"}; the stand-in's hits: ${adServer.hits()}")
            }
            "show" -> ADGRewardedAd.load(app, placement, ADGRewardedAdRequest(), object : ADGRewardedAdLoadListener {
                override fun onFailedToLoad(error: ADGRewardedAdError) = print("rewarded ad not loaded: $error")
                override fun onLoaded(responseInfo: ADGRewardedAdResponseInfo?) {
                    println("rewarded ad loaded: $responseInfo")
                    ADGRewardedAd.of(placement)!!.show(foreground!!, object : ADGRewardedAdShowListener {
                        override fun onShow(ad: ADGRewardedAd) = println("rewarded ad shown")
                        override fun onReward(ad: ADGRewardedAd) = println("rewarded ad: reward")
                        override fun onClose(ad: ADGRewardedAd) = println("rewarded ad closed")
                        override fun onFailedToShow(ad: ADGRewardedAd, error: ADGRewardedAdError) = println("rewarded ad not shown: $error")
                    })
                    done = true
                }
            })
            else -> error("unknown ad step ${words[0]}")
        }
        // The SDK answers from its own threads: the main looper runs meanwhile
        for (i in 0 until 1000) if (!done) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
    }

    /** Stores the user [name] of the stand-in's Mastodon or Misskey instance as an account, as a login to it would have. */
    fun account(service: FediverseStandInServer.Service, name: String) {
        val user = fediverse.user(service, name)
        KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java).addNewAccount(
            AccountId(user.id), ScreenName(name), InstanceName(service.instanceName), user.token, "", null, null, ServiceType.valueOf(service.name),
        )
    }

    /** Every intent that started (or failed to start) an activity, in order. */
    val started = mutableListOf<Intent>()

    /** The activity that started each one, and its intent: it gets the result when that one finishes. */
    private val callers = mutableMapOf<Activity, Pair<Activity, Intent>>()

    /** Starts the activity the intent names or resolves to, as the activity manager would. */
    fun start(intent: Intent) {
        started += intent
        val info = intent.component?.let { c -> runCatching { app.packageManager.getActivityInfo(c, 0) }.getOrNull() }
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null) {
            println("no activity for $intent")
            return
        }
        val running = controllers.lastOrNull { it.get().javaClass.name == (info.targetActivity ?: info.name) && !it.get().isFinishing }
        if (running != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK ||
                info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && running.get() == foreground)
        ) {
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                controllers.dropWhile { it != running }.drop(1).forEach { it.get().finish() }
            }
            // Android pauses it, hands it the intent, then resumes it
            running.pause().newIntent(intent).resume()
        } else {
            val caller = foreground
            val controller = Robolectric.buildActivity(Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java), intent)
            controllers += controller
            if (caller != null) callers[controller.get()] = caller to intent
            controller.setup()
        }
    }

    fun broadcast(intent: Intent) {
        val name = intent.component?.className
        if (name == null) {
            app.sendBroadcast(intent)
        } else {
            (Class.forName(name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
    }

    fun work(intent: Intent): ListenableWorker.Result {
        val cls = Class.forName(intent.component!!.className).asSubclass(ListenableWorker::class.java)
        val builder = TestListenableWorkerBuilder.from(app, cls)
        intent.extras?.let { b -> builder.setInputData(workDataOf(*b.keySet().map { it to b.get(it) }.toTypedArray())) }
        // The worker may wait for the main thread (withContext(Dispatchers.Main)), which is this one
        val result = builder.build().startWork()
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.get()
    }

    /** The browser: GETs the page, prints its text and follows a redirect to an app link. */
    private fun browse(url: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        page = body.replace(Regex("<[^>]*>"), " ").trim()
        println("browser: ${c.responseCode} $url $page")
        val location = c.getHeaderField("Location") ?: return
        if (location.startsWith("http")) {
            browse(location)
        } else {
            start(Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE))
        }
    }

    /**
     * Lets the main looper and the app's background work run until all is quiet for a second,
     * starting what was started and ending what finished.
     */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        var rounds = 0
        while (quiet < 20 && rounds++ < 600) {
            val logs = ShadowLog.getLogs().size
            var busy = !looper.isIdle
            // The main thread's clock goes on as the real one does: delayed work comes due
            looper.idleFor(java.time.Duration.ofMillis(50))
            layOut()
            controllers.filter { it.get().isFinishing }.forEach { finished ->
                finished.pause().stop().destroy()
                controllers -= finished
                val (caller, intent) = callers.remove(finished.get()) ?: return@forEach
                val result = shadowOf(finished.get())
                // Only a caller that started it for a result gets one
                runCatching { shadowOf(caller).receiveResult(intent, result.resultCode, result.resultIntent) }
            }
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                busy = true
                val data = next.data
                if (next.action == Intent.ACTION_VIEW && data != null && data.scheme in setOf("http", "https")) {
                    browse(data.toString())
                } else {
                    start(next)
                }
            }
            if (busy || ShadowLog.getLogs().size != logs) quiet = 0 else quiet++
            Thread.sleep(50)
        }
    }

    /** The foreground's windows, topmost first: its popups (a drop-down menu), a dialog, the activity's. */
    private fun roots(): List<View> = foreground?.let { Shadow.extract<ShadowWindowManagerImpl>(it.windowManager).views }.orEmpty()
        .filter { it.javaClass.simpleName == "PopupLayout" }.reversed() + listOfNotNull(dialog?.window?.decorView, foreground?.window?.decorView)

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequence {
        yield(n)
        for (c in n.children) yieldAll(nodes(c))
    }

    private fun composeNodes(): Sequence<SemanticsNode> = roots().asSequence().flatMap { views(it) }
        .filter { it.isShown }.filterIsInstance<ViewRootForTest>()
        .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun textOf(n: SemanticsNode): String? =
        (n.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))
            ?.takeIf { it.isNotBlank() }

    /** The texts on screen: the shown text views' and the Compose nodes'. */
    fun texts(): List<String> =
        roots().flatMap { r -> views(r).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() } }
            .plus(composeNodes().mapNotNull(::textOf)).filter { it.isNotBlank() }

    /** A click ([long]: a long click) on the view showing [text]. */
    fun click(text: String, long: Boolean = false) {
        for (r in roots()) {
            // A button without a word: its description
            var v: View? = views(r).filter { it.isShown }.firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
            while (v != null && !(if (long) v.isLongClickable else v.isClickable)) v = v.parent as? View
            if (v != null) {
                if (long) v.performLongClick() else v.performClick()
                return
            }
        }
        var node: SemanticsNode? = composeNodes().firstOrNull { textOf(it) == text } ?: error("nothing shows \"$text\"")
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        while (node != null && node.config.getOrNull(action) == null) node = node.parent
        node?.config?.getOrNull(action)?.action?.invoke() ?: error("\"$text\" is not clickable")
    }

    /** The device's location is on, and it is at [latitude], [longitude]. */
    fun location(latitude: Double, longitude: Double) {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** The user allows the permissions the foreground activity asked for last. */
    fun allow() {
        val activity = foreground ?: return
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission asked for")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    /** Types the text; `{pin}` stands for the PIN on the browser's last page. */
    fun type(typed: String) {
        val text = typed.replace("{pin}", Regex("PIN: (\\d+)").find(page)?.groupValues?.get(1).orEmpty())
        val edits = roots().flatMap { views(it).filter { v -> v.isShown }.filterIsInstance<EditText>() }
        val edit = edits.firstOrNull { it.hasFocus() } ?: edits.firstOrNull()
        if (edit != null) {
            edit.append(text)
            return
        }
        val nodes = composeNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.toList()
        val node = nodes.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: nodes.firstOrNull()
            ?: error("no field to type into")
        val now = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(now + text))
    }

    /** A user's pull-to-refresh: drags the shown list down from its top and lets go. */
    fun pull() {
        val layout = roots().flatMap { views(it) }.filter { it.isShown }.filterIsInstance<SwipeRefreshLayout>().firstOrNull()
            ?: error("no list to pull")
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, layout.width / 2f, y, 0)
            .also { layout.dispatchTouchEvent(it) }.recycle()
        touch(MotionEvent.ACTION_DOWN, 10f)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 10f + 60 * i)
        touch(MotionEvent.ACTION_UP, 610f)
        // The spinner moves into place and its end starts the refresh. Robolectric runs a view's animation
        // but never tells the view that it ended, as a device's drawing does: the host does
        val spinner = views(layout).filterIsInstance<ImageView>().firstOrNull { it.animation != null } ?: return
        spinner.animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
            }
        })
    }

    /** Compose lays out the views it holds (a pane's list) as it draws, and Robolectric draws no window: the host lays them out. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut() = roots().flatMap { views(it) }.filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }

    fun back() {
        val d = dialog
        val a = foreground
        when {
            d != null -> d.onBackPressed()
            a is ComponentActivity -> a.onBackPressedDispatcher.onBackPressed()
            else -> a?.onBackPressed()
        }
    }

    /** Prints the new log lines, the foreground activity, the texts on screen, a toast or dialog, and saves a screenshot. */
    fun report() {
        val logs = ShadowLog.getLogs()
        for (l in logs.drop(logsShown).filter { it.tag !in NOISE }) {
            println("log: ${"VDIWEA".getOrElse(l.type - 2) { '?' }}/${l.tag}: ${l.msg}${l.throwable?.let { " $it" } ?: ""}")
        }
        logsShown = logs.size
        println("activity: ${foreground?.javaClass?.name ?: "none"}")
        texts().forEach { println("text: $it") }
        ShadowToast.getLatestToast()?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
        dialog?.let { println("dialog: ${it.javaClass.name}") }
        val root = roots().firstOrNull() ?: return
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/run/${"%02d".format(++shots)}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }

    private object NoEndlessAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no endless animation under the host")
    }

    private companion object {
        /** One stand-in server for the whole run: twitter4j keeps the first configuration it reads. */
        val SERVER: StandInServer by lazy { StandInServer.start().also { it.pointTwitter4j() } }

        /** The Mastodon and Misskey instances, whose media are the Twitter stand-in's. */
        val FEDIVERSE by lazy { FediverseStandInServer.start(SERVER::mediaUrl).also { it.pointClients() } }

        /** Tags of the framework's and Robolectric's own log lines, left out of the report. */
        val NOISE = setOf("LifecycleMonitor", "AppCompatDelegate", "WindowOnBackDispatcher", "SystemFonts", "OverlayConfig")
    }
}
