package jp.obnotia.sscore.adid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlin.concurrent.thread

/**
 * Reads the advertising ID from Google Play services, off the main thread (the client blocks);
 * where Play services are missing the completion gets the error and no info.
 */
class SSCoreAdInfoLoader private constructor(private val context: Context) {

    fun load(completion: (AdvertisingIdClient.Info?, Exception?) -> Unit) {
        thread(name = "SSCoreAdInfoLoader") {
            val info = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: Exception) {
                completion(null, e)
                return@thread
            }
            completion(info, null)
        }
    }

    companion object {
        @Volatile
        private var instance: SSCoreAdInfoLoader? = null

        @JvmStatic
        fun getInstance(context: Context): SSCoreAdInfoLoader =
            instance ?: synchronized(this) {
                instance ?: SSCoreAdInfoLoader(context.applicationContext).also { instance = it }
            }
    }
}
