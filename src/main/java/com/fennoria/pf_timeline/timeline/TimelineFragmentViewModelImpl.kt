package com.fennoria.pf_timeline.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fennoria.domain.TranslatedText
import com.fennoria.core.DBLoadState
import com.fennoria.core.SingleLiveEvent
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.StatusListOperationDelegate

/** A timeline pane's rows and where it stands: loaded from the database, scrolled to, unread. */
class TimelineFragmentViewModelImpl(val pagerFragmentViewModel: PagerFragmentViewModelImpl) : ViewModel() {
    val logger = pagerFragmentViewModel.logger
    val mStatusList = ArrayList<ListData>()
    val mLoadedIdSet = HashSet<String>()
    val statusListOperator = StatusListOperationDelegate(mStatusList, mLoadedIdSet) { mLastUnreadItemIndex = 0 }
    val statusListSize get() = mStatusList.size
    val dbLoadState = DBLoadState()

    /** The rows above this one are unread. */
    var mLastUnreadItemIndex = 0

    /** The row shown first when the list was last seen, at [mLastRecyclerViewY] px. */
    var mLastRecyclerViewDataId: DataId? = null
        private set
    var mLastRecyclerViewY = 0
        private set

    /** The rows changed: the list shows them again. */
    val listDataChanged = SingleLiveEvent()

    fun notifyListDataChanged() = listDataChanged.call()

    /** A setting of the pane changed: it fetches anew. */
    val reloadEvent = SingleLiveEvent()

    /** The posts' translations by each service, by post id. */
    val translatedTextByDeepLMap = HashMap<String, TranslatedText>()
    val translatedTextByGoogleCloudMap = HashMap<String, TranslatedText>()
    val translatedTextByMLKitMap = HashMap<String, TranslatedText>()

    /** The rows at these positions changed (e.g. a translation came): the list draws them again. */
    val rowsChanged = MutableLiveData<List<Int>>()

    fun notifyListDataChangedWithComplementaryRendering(positions: List<Int>) {
        rowsChanged.value = positions
    }

    /** The post's translations, one a line. */
    fun translatedText(id: String) =
        listOf(translatedTextByGoogleCloudMap, translatedTextByDeepLMap, translatedTextByMLKitMap).mapNotNull { it[id]?.text }.joinToString("\n").ifEmpty { null }

    fun setLastRecyclerViewPos(did: String, y: Int) {
        mLastRecyclerViewDataId = DataId(did)
        mLastRecyclerViewY = y
    }

    val logDumpText get() = "rows[$statusListSize] unread[$mLastUnreadItemIndex] last[$mLastRecyclerViewDataId] db[$dbLoadState]"
}
