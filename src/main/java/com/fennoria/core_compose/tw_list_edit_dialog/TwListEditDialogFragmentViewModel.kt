/*
 * Backs a dialog that creates a new Twitter list or edits an existing one for one account. Call
 * loadArgs first to set the account and the optional list id, then startInitialLoader, which fills
 * the title, description and visibility flows from the server only when an id is present.
 * createOrEdit checks the title, calls the v1 create or update endpoint, waits two seconds and
 * emits the resulting list id on dismissEvent. Progress text goes out through progressMessage and
 * failures through exceptionOccurred.
 */
package com.fennoria.core_compose.tw_list_edit_dialog

import android.os.Bundle

import androidx.lifecycle.viewModelScope

import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_api.FennoRiaValidationException
import com.fennoria.shared_core.util.CoroutineUtil

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import twitter4j.UserList

class TwListEditDialogFragmentViewModel : ComposeViewModel() {
    override val logger =
        MyLogger("[${TwListEditDialogFragmentViewModel::class.java.simpleName}}]")

    /**
     * Set only by loadArgs; any network call made before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mTabAccountIdWIN: AccountIdWIN

    /**
     * Null means create mode; a value means the list with that id is being edited.
     */
    var mEditListId: Long? = null

    val listTitle = MutableStateFlow("")
    /**
     * Nullable because the fetched list's description is assigned here directly.
     */
    val listDescription = MutableStateFlow<String?>("")
    val isPublicList = MutableStateFlow(true)

    /**
     * No replay, so a value emitted while nothing is collecting is not delivered later.
     */
    private val _dismissEvent = MutableSharedFlow<Long?>()
    val dismissEvent: SharedFlow<Long?> = _dismissEvent

    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage: StateFlow<String?> = _progressMessage.asStateFlow()

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    fun loadArgs(args: Bundle?) {
        val tabAccountIdString = args?.getString("account_id") ?: ""
        val accountInstanceName = args?.getString("account_instance_name") ?: ""
        mTabAccountIdWIN = AccountIdWIN.of(tabAccountIdString, accountInstanceName)
        // A missing key yields the -1 default, which becomes null, so the dialog opens in create
        // mode.
        mEditListId = args?.getLong("editListId", -1L)?.takeIf { it != -1L }
    }

    private suspend fun createOrEditList(): UserList {
        logger.dd("Save開始")
        // リスト作成/編集
        val title = listTitle.value
        val description = listDescription.value
        val mode = isPublicList.value

        // Title, description and visibility were read before this block, so edits made while the
        // request runs are not sent.
        return CoroutineUtil.withNetworkContext {
            val twitter = Twitter4JUtil.getTwitterInstance(mTabAccountIdWIN.accountId)
            if (mEditListId == null) {
                // リスト作成
                TPTwitterAPIGate(logger).call("v1.createUserList") {
                    twitter.v1.createUserList(title, mode, description)
                }
            } else {
                // リスト編集
                TPTwitterAPIGate(logger).call("v1.updateUserList") {
                    // mEditListId was checked above, but it is a mutable var, so !! is still
                    // needed here.
                    twitter.v1.updateUserList(mEditListId!!, title, mode, description)
                }
            }
        }
    }

    private suspend fun loadListForEdit() {
        try {
            setProgressMessage("Loading...")
            // The request runs on Dispatchers.IO, and the fields below are written only after it
            // returns.
            val list = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mTabAccountIdWIN.accountId)
                    val list = TPTwitterAPIGate(logger).call("v1.showUserList") { twitter.v1.showUserList(mEditListId!!) }
                    logger.dd("list: ${list.name}")
                    list
                }
            }
            listTitle.value = list.name
            listDescription.value = list.description
            isPublicList.value = list.isPublic
        } catch (e: Exception) {
            logger.ee(e)
            // Errors are logged and emitted instead of thrown, and the finally block still clears
            // the progress text.
            _exceptionOccurred.emit(e)
        } finally {
            setProgressMessage(null)
        }
    }

    /**
     * Each update runs in its own coroutine, so it can be called from finally blocks. Null hides
     * the message.
     */
    private fun setProgressMessage(value: String?) {
        viewModelScope.launch {
            _progressMessage.emit(value)
        }
    }

    fun createOrEdit() {
        val title = listTitle.value
        viewModelScope.launch {
            logger.dd("mEditListId[$mEditListId], name[$title]")
            // Only an empty title is rejected; a title of only spaces is still sent.
            if (title.isEmpty()) {
                _exceptionOccurred.emit(FennoRiaValidationException("Title is empty."))
                return@launch
            }
            try {
                val newList = if (mEditListId == null) {
                    // 作成
                    logger.dd("リスト作成開始")
                    setProgressMessage("Saving...")
                    createOrEditList()
                } else {
                    // 編集
                    logger.dd("リスト編集開始")
                    setProgressMessage("Editing...")
                    createOrEditList()
                }
                // After a successful save, the dialog shows "Waiting..." for 2000 ms before it is
                // dismissed with the new id.
                setProgressMessage("Waiting...")
                // 2000ms 待つ
                delay(2000)
                logger.dd("new list id[${newList.id}]")
                dismiss(newList.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.ee(e)
                _exceptionOccurred.emit(e)
            } finally {
                setProgressMessage(null)
            }
        }
    }

    /**
     * The id, which can be null, is passed unchanged to dismissEvent.
     */
    fun dismiss(listId: Long?) {
        viewModelScope.launch {
            _dismissEvent.emit(listId)
        }
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            // In create mode nothing is loaded, and the fields keep their defaults: an empty
            // title, an empty description and a public list.
            mEditListId?.let {
                loadListForEdit()
            }
        }
    }
}
