package jp.obnotia.sscore.housevast.player

import android.content.Intent
import android.net.Uri
import java.net.URISyntaxException
import java.util.Locale

/**
 * A landing page that an app can open: a web or store page, an app's own scheme, or an intent: URI
 * (its target scheme and path, action, category, and the app's store page).
 */
class HouseVASTLandingPage private constructor(val url: String) {
    class CanNotInstantiateException(message: String) : Exception(message)

    class IntentSchemeUri(private val intent: Intent) {
        val scheme: String? get() = intent.data?.scheme
        val action: String get() = intent.action ?: Intent.ACTION_VIEW
        val category: String? get() = intent.categories?.firstOrNull()

        fun schemeSpecificPart(): String = intent.data?.schemeSpecificPart.orEmpty()

        /** The store page of the intent's app, when it names one. */
        fun playStoreUri(): Uri? = intent.`package`?.let { Uri.parse("market://details?id=$it") }
    }

    fun toUri(): Uri = Uri.parse(url)

    fun intentSchemeUri(): IntentSchemeUri? = if (!url.startsWith("intent:", ignoreCase = true)) null else try {
        IntentSchemeUri(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
    } catch (e: URISyntaxException) {
        null
    }

    /** A page in an app's own scheme has no web page to fall back to. */
    fun fallbackUrlIfCustomScheme(): String? = null

    companion object {
        @JvmStatic
        @Throws(CanNotInstantiateException::class)
        fun create(url: String?): HouseVASTLandingPage {
            val trimmed = url?.trim()
            if (trimmed.isNullOrEmpty() || Uri.parse(trimmed).scheme.isNullOrEmpty()) {
                throw CanNotInstantiateException("Not a URL with a scheme")
            }
            return HouseVASTLandingPage(trimmed)
        }

        /** Any scheme an app may own, but none that runs or reads content in place. */
        @JvmStatic
        fun isSupportedCustomScheme(scheme: String): Boolean =
            scheme.isNotEmpty() && scheme.lowercase(Locale.ROOT) !in setOf("javascript", "file", "content", "data")
    }
}
