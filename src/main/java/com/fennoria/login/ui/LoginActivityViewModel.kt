/*
 * Fetches remote messages on a background thread and publishes the entry for this app's package to
 * observers through a LiveData. startFetchRemoteMessage builds a repository, fetches on the IO
 * dispatcher, then returns to the main thread to look up the entry by the package name from the
 * injected FlavorConstants. The entry is posted to remoteMessage only when one exists.
 */
package com.fennoria.login.ui

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.shared_core.domain.RemoteMessage
import com.fennoria.shared_core.repository.RemoteMessageRepository
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LoginActivityViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application),
    KoinComponent {
    /**
     * The application context lives as long as the process, so holding it here does not pin an
     * Activity.
     */
    @SuppressLint("StaticFieldLeak")
    internal val context: Context = getApplication<Application>().applicationContext

    private val flavorConstants: FlavorConstants by inject()

    internal val logger: MyLogger by lazy {
        MyLogger("[LoginVM]: ")
    }

    /**
     * Only non-null entries are ever assigned, so observers never receive null from this
     * ViewModel.
     */
    val remoteMessage = MutableLiveData<RemoteMessage.RemoteMessageEntry>()


    fun startFetchRemoteMessage() {
        try {
            logger.dd("start")

            // Launching on Main lets the result be set with value instead of postValue. The
            // coroutine is cancelled with the ViewModel, so a fetch still running then is dropped.
            viewModelScope.launch(Dispatchers.Main) {
                // フェッチ
                val fetchedPackageMessages = withContext(Dispatchers.IO) {
                    // A fresh repository is built on every call, so nothing is cached between
                    // fetches here.
                    val repository = RemoteMessageRepository(logger, context)
                    repository.fetch(TkConfig.debugMode)
                }

                // このアプリのメッセージを取得
                val message = fetchedPackageMessages.getApplicationEntry(flavorConstants.myPackageName)
                logger.ii("remoteMessage for this app: [$message]")
                // When no entry matches this package, the previous value is left as it is rather
                // than cleared.
                message?.let {
                    remoteMessage.value = it
                }
            }

        } catch (e: Throwable) {
            logger.ee(e)
        }
    }
}
