/*
 * Measures HTTP traffic for OkHttp calls while debug mode is on. The interceptor estimates the
 * size of each request and response and logs it. For responses that came over the network, it
 * passes the exchange to addTraffic while holding a lock on stats. addTraffic adds the bytes to a
 * per-host total, saves the totals to SharedPreferences on every call, and keeps an in-memory list
 * of the largest URLs for each host, ordered by size. Setup, which captures a TrafficStats
 * baseline and wipes the saved data, runs 100ms after construction on an IO coroutine, and
 * clearAndSetup runs it again on demand.
 */
package com.fennoria.shared_core

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.TrafficStats
import com.fennoria.shared_api.MyTrafficStatsInterface
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

// OkHttpリクエストに対するtx/rxトラフィック数を取得するためのヘルパー
class MyTrafficStats(
    private val context: Context,
    private val logger: MyLogger,
    private val resetUserAgentHeaders: Boolean = false
) : MyTrafficStatsInterface {
    /**
     * Holds the per-host totals and the TrafficStats baseline. The init block and the interceptor
     * lock on this instance before changing it.
     */
    class Stats(private val logger: MyLogger) {
        // 開始日時
        var sinceDate = Date()
            private set

        private fun getPreferences(context: Context): SharedPreferences? {
            return context.getSharedPreferences(
                    "traffic_stats",
                    Context.MODE_PRIVATE
            )
        }

        /**
         * Also resets the baselines to 0, so getCurrentAppTrafficTxRxBytes returns raw counter
         * values until captureInitialTrafficStats runs again.
         */
        fun clear() {
            sinceDate = Date()
            domainTrafficMap.clear()
            txBytesFromStart = 0L
            rxBytesFromStart = 0L
        }

        /**
         * Reloads only when the map is empty, so after clear() the next addTraffic pulls the saved
         * data back. Keys missing from the preferences fall back to the current time and to the
         * in-memory baselines, which is what a reload after resetSaveData gives.
         */
        fun loadIfEmpty(context: Context) {
            if (domainTrafficMap.isNotEmpty()) {
                return
            }

            logger.dd("load start")
            val sp = getPreferences(context)
                    ?: return
            sinceDate = Date(sp.getLong("sinceDate", System.currentTimeMillis()))
            txBytesFromStart = sp.getLong("txBytesFromStart", txBytesFromStart)
            rxBytesFromStart = sp.getLong("rxBytesFromStart", rxBytesFromStart)
            domainTrafficMap.clear()
            val mapString = sp.getString("domainTrafficMap", null)
            if (mapString != null) {
                // Each key is a host and each value holds txBytes and rxBytes, the format save
                // writes; a malformed string makes JSONObject throw.
                val jsonObject = JSONObject(mapString)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    domainTrafficMap[key] = DomainTraffic.fromJson(jsonObject.getJSONObject(key))
                    val rx = domainTrafficMap[key]?.rxBytes
                    val tx = domainTrafficMap[key]?.txBytes
                    logger.dd(" restored domain[$key] => rx[$rx], tx[$tx]")
                }
            }
            logger.dd("load done")
        }

        fun resetSaveData(context: Context) {
            logger.dd("reset start")
            val sp = getPreferences(context)
                    ?: return
            val editor = sp.edit()
            // Removes every stored key, so a later load sees only defaults.
            editor.clear().apply()
            logger.dd("reset done")
        }

        fun save(context: Context) {
            val startTime = System.currentTimeMillis()
            val sp = getPreferences(context)
                    ?: return
            val editor = sp.edit()
            editor.putLong("sinceDate", sinceDate.time)
            editor.putLong("txBytesFromStart", txBytesFromStart)
            editor.putLong("rxBytesFromStart", rxBytesFromStart)
            val jsonObject = JSONObject()
            // Iterates over a copy of the keys, not the live map. Only the tx/rx totals are
            // written; the per-URL rankings are not saved.
            HashMap(domainTrafficMap).keys.forEach { key ->
                jsonObject.put(key, domainTrafficMap[key]!!.toJson())
            }
            editor.putString("domainTrafficMap", jsonObject.toString())
            editor.apply()
            logger.ddWithElapsedTime("saved [{elapsed}ms]", startTime)
        }

        // ドメイン別トラフィック統計
        val domainTrafficMap = HashMap<String, DomainTraffic>()

        // アプリ起動時の転送量
        internal var txBytesFromStart = 0L
        internal var rxBytesFromStart = 0L
    }

    // ドメイン別のトラフィック統計
    data class DomainTraffic(
            var txBytes: Long = 0L,
            var rxBytes: Long = 0L
    ) {
        // 各URLのtx/rxバイト数(サイズ大きい順のキューとして扱う)
        val topUrlTraffics = ArrayList<UrlTraffic>()

        val totalBytes: Long
            get() = txBytes + rxBytes

        /**
         * Serializes only the two counters, so an entry rebuilt by fromJson starts with an empty
         * topUrlTraffics.
         */
        fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("txBytes", txBytes)
            jsonObject.put("rxBytes", rxBytes)
            return jsonObject
        }

        companion object {
            fun fromJson(json: JSONObject): DomainTraffic {
                return DomainTraffic().apply {
                    txBytes = json.getLong("txBytes")
                    rxBytes = json.getLong("rxBytes")
                }
            }
        }
    }

    // URL別のトラフィック
    data class UrlTraffic(
            val url: String,
            val txBytes: Long,
            val rxBytes: Long,
            val requestHeaders: Headers,
            val responseHeaders: Headers
    ) {
        /**
         * Computed once, since the fields are immutable. addTraffic orders and matches entries by
         * this sum.
         */
        val totalBytes: Long = txBytes + rxBytes
    }


    // 興味あるホスト毎の通信トラフィック統計
    //
    // ホスト毎HashMap
    //   ホスト毎ArrayList
    //     URLごとのデータ {url, tx, rx, headers}
    //
    val stats: Stats by lazy { Stats(logger) }

    /**
     * Read on every intercepted call, so toggling debug mode takes effect without rebuilding the
     * interceptor.
     */
    private val enabled: Boolean
        get() = TkConfig.debugMode

    init {
        // 100ms待って統計クリアする(アプリ起動時の通信統計を除外する)
        GlobalScope.launch(Dispatchers.IO) {
            // The delay lets startup traffic reach the TrafficStats counters before they become
            // the baseline. Clearing, capturing and wiping run under one lock, so the interceptor
            // cannot add traffic halfway through.
            delay(100)

            logger.dd("setup traffic stats")
            synchronized(stats) {
                stats.clear()
                captureInitialTrafficStats()
                stats.resetSaveData(context)
            }
        }
    }

    private fun addTraffic(
            url: HttpUrl,
            txBytes: Long,
            rxBytes: Long,
            requestHeaders: Headers,
            responseHeaders: Headers
    ) {
        val urlString = url.toString()
        // URLs starting with this fixed prefix are dropped before any counting or saving.
        if (urlString.startsWith("https://www.dropbox.com")) {
            // 無視
            return
        }

        val domain = url.host
        // Runs before the lookup so restored totals are added to, not replaced by, a fresh entry.
        stats.loadIfEmpty(context)
        val domainTraffic = stats.domainTrafficMap[domain] ?: DomainTraffic()
        domainTraffic.txBytes += txBytes
        domainTraffic.rxBytes += rxBytes
        stats.domainTrafficMap[domain] = domainTraffic
        // Saves on every call, before the ranking update, which does not change what is stored.
        stats.save(context)

        val thisTotalBytes = txBytes + rxBytes
        val urlTraffics = domainTraffic.topUrlTraffics
        if (urlTraffics.isEmpty()) {
            // 最初の1件
            urlTraffics.add(UrlTraffic(urlString, txBytes, rxBytes, requestHeaders, responseHeaders))
        } else {
            var replaced = false

            // 同じURLかつ同じサイズのものがあれば入れ替え
            for (i in urlTraffics.indices) {
                // A match needs both the same URL and the same total; the same URL with a
                // different size is kept as a separate entry. Replacing in place keeps the
                // descending order intact.
                if (urlString == urlTraffics[i].url && thisTotalBytes == urlTraffics[i].totalBytes) {
                    urlTraffics[i] =
                            UrlTraffic(urlString, txBytes, rxBytes, requestHeaders, responseHeaders)
                    replaced = true
                    break
                }
            }

            // なければ追加
            if (!replaced) {
                // The list is in descending order of total, and the new entry goes before the
                // first entry it equals or exceeds. Example: totals [900, 500, 300] plus a new 500
                // for another URL gives [900, 500(new), 500, 300]. If that makes 21 entries, the
                // smallest is dropped.
                for ((i, traffic) in urlTraffics.withIndex()) {
                    if (thisTotalBytes >= traffic.totalBytes) {
                        // 追加
                        urlTraffics.add(
                                i,
                                UrlTraffic(urlString, txBytes, rxBytes, requestHeaders, responseHeaders)
                        )

                        // リミット以上であれば最下位を除外
                        if (urlTraffics.size > URL_LIMIT_COUNT) {
                            urlTraffics.removeAt(urlTraffics.size - 1)
                        }
                        break
                    }
                }
                // One smaller than every kept entry goes last while there is room
                if (thisTotalBytes < urlTraffics.last().totalBytes && urlTraffics.size < URL_LIMIT_COUNT) {
                    // For [900, 500, 300] and a new 100, the loop finds no slot and this appends
                    // it, giving [900, 500, 300, 100]. When 20 entries are already held, the entry
                    // is discarded.
                    urlTraffics.add(UrlTraffic(urlString, txBytes, rxBytes, requestHeaders, responseHeaders))
                }
            }
        }
    }

    // アプリ起動時の転送量を取得
    // アプリ起動時やキャッシュのクリア直後の計測なので一定時間待って集計に含めないようにする必要あり
    private fun captureInitialTrafficStats() {
        val startTime = System.currentTimeMillis()
        // The cumulative counters for this app's uid become the baseline that
        // getCurrentAppTrafficTxRxBytes subtracts.
        stats.txBytesFromStart = TrafficStats.getUidTxBytes(uid)
        stats.rxBytesFromStart = TrafficStats.getUidRxBytes(uid)
        val nf = NumberFormat.getNumberInstance()
        logger.ddWithElapsedTime(
                "captured stats elapsed[{elapsed}ms], tx["
                        + nf.format(stats.txBytesFromStart)
                        + "], rx["
                        + nf.format(stats.rxBytesFromStart)
                        + "]", startTime
        )
    }

    /**
     * Computed once on first use by scanning installed applications for this package name. If none
     * matches, it logs an error and yields -1.
     */
    private val uid by lazy {
        val pm = context.packageManager
        val currentAppPackageName = context.packageName
        val applicationInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA)

        val myApp = applicationInfoList.find { applicationInfo -> applicationInfo.packageName == currentAppPackageName }
                ?: return@lazy run {
            logger.ee("cannot get app's meta data($currentAppPackageName)")
            -1
        }

        myApp.uid
    }

    /**
     * Runs the same steps as the delayed setup in init, immediately on the calling thread.
     */
    fun clearAndSetup() {
        stats.clear()
        captureInitialTrafficStats()
        stats.resetSaveData(context)
    }

    /**
     * Created once on first access. While disabled, requests pass through unchanged and nothing is
     * measured.
     */
    override val interceptor: (Interceptor.Chain) -> Response by lazy {
        { chain ->
            if (!enabled) {
                // スルー
                chain.proceed(chain.request())
            } else {
                var requestWithUserAgent = chain.request().newBuilder()
                // When set in the constructor, User-Agent is replaced with a fixed value and three
                // client-identifying headers are removed; the sizes below are measured on this
                // rewritten request.
                if (resetUserAgentHeaders) {
                    requestWithUserAgent.removeHeader("User-Agent")
                    requestWithUserAgent.addHeader(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Safari/537.36"
                    )
                    requestWithUserAgent.removeHeader("X-Twitter-Client-Version")
                    requestWithUserAgent.removeHeader("X-Twitter-Client-URL")
                    requestWithUserAgent.removeHeader("X-Twitter-Client")
                }
                val request = requestWithUserAgent.build()

                val requestBody = request.body

                // リクエスト: リクエストライン + ヘッダ + ボディのサイズ
                val txBytes = (request.method.length
                        + 2
                        + request.url.toString().length
                        + request.headers.byteCount()
                        + (requestBody?.contentLength() ?: 0)
                        ).toLong()

                // The estimate above is method + 2 + URL + header bytes + body length, with no
                // body counting as 0. For example, GET with a 20-character URL, 100 header bytes
                // and no body gives 3 + 2 + 20 + 100 + 0 = 125. The timing covers only
                // chain.proceed.
                val startNs = System.nanoTime()
                val response = chain.proceed(request)
                val tookMs = SplitTimeLogger.nano2ms(System.nanoTime() - startNs)
                // The response estimate below is status-code digits + message + 2 + header bytes +
                // body length, where an unknown length (-1) counts as 0. For example, 200 OK with
                // 150 header bytes and a 1000-byte body gives 3 + 2 + 2 + 150 + 1000 = 1157. The
                // body itself is never read.
                val responseBody = response.body

                // レスポンス: ステータスライン + ヘッダ + ボディのサイズ
                val rxBytes = (response.code.toString().length
                        + response.message.length
                        + 2
                        + response.headers.byteCount()
                        + responseBody!!.contentLength().coerceAtLeast(0)
                        ).toLong()

                // Both the dump log and the counting happen only inside this block, so cache hits
                // leave no trace.
                response.networkResponse?.let {
                    // 取れたもの(キャッシュではなくネット経由)のみ集計する
                    val dateDate = response.headers.getDate("date")

                    val url = request.url
                    val requestHeaderCount = request.headers.size
                    @Suppress("SpellCheckingInspection")
                    val httpCode = response.code
                    // The logged time comes from the server's Date header, not the local clock.
                    val receivedAt = TPDateTimeUtil.formatDateTimeText(context, dateDate)
                    logger.d(
                        "OkHttp3-dump:\t${request.method}\t$url\t" +
                            "header-count=\t$requestHeaderCount\t" +
                            "request=\t$txBytes\tbytes\t" +
                            "response=\t$rxBytes\tbytes\t" +
                            "$tookMs\tms\t" +
                            "$httpCode\t" +
                            receivedAt
                    )

                    // Locks the same object as the setup coroutine, so an addition cannot
                    // interleave with a clear.
                    synchronized(stats) {
                        addTraffic(request.url, txBytes, rxBytes, request.headers, response.headers)
                    }
                }

                // Returns the response as received, with its body unconsumed, so the caller reads
                // it as usual.
                response
            }
        }
    }

    // アプリを開始してからの通信量
    //
    // 端末起動時からの通信量はTrafficStats.getUidTxBytesなどで取得できるが、
    // アプリ起動時からの通信量はアプリ起動時に差し引いて計算している。
    fun getCurrentAppTrafficTxRxBytes(): Pair<Long, Long> {
        // Example: if the counter now reads 5,000,000 and the baseline is 4,200,000, tx is
        // 800,000.
        val txBytes: Long = TrafficStats.getUidTxBytes(uid) - stats.txBytesFromStart
        val rxBytes: Long = TrafficStats.getUidRxBytes(uid) - stats.rxBytesFromStart
        return Pair(txBytes, rxBytes)
    }

    companion object {
        // サイズ大きい順のキューのうち保持数(最も通信データ量の少ないエントリを対象)
        const val URL_LIMIT_COUNT = 20
    }
}
