package jp.obnotia.sscore.housevast.selection

import android.net.Uri
import java.util.Locale

/** Kinds of landing URL: a web page, the Play Store, or an app link. */
object HouseVASTLandingURL {
    enum class SchemeType { WEB, MARKET, INTENT }

    private const val PLAY_STORE_HOST = "play.google.com"

    /** Null for a scheme that no landing page opens. */
    fun schemeTypeOf(url: String?): SchemeType? =
        when (url?.substringBefore(':', "")?.lowercase(Locale.ROOT)) {
            "http", "https" -> SchemeType.WEB
            "market" -> SchemeType.MARKET
            "intent" -> SchemeType.INTENT
            else -> null
        }

    fun isPlayStore(url: String?): Boolean = when (schemeTypeOf(url)) {
        SchemeType.MARKET -> true
        SchemeType.WEB -> Uri.parse(url).host == PLAY_STORE_HOST
        else -> false
    }

    /** A web page that is not the Play Store's. */
    fun isWebContent(url: String): Boolean = schemeTypeOf(url) == SchemeType.WEB && !isPlayStore(url)

    /** A Play Store app page becomes its market URI, which the store app opens; others stay. */
    fun convert(url: String): String {
        val uri = Uri.parse(url)
        return if (isPlayStore(url) && uri.path == "/store/apps/details") "market://details?" + uri.encodedQuery else url
    }
}
