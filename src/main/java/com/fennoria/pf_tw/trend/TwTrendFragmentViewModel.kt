/*
 * Drives a trends list screen. It keeps the trend list and a place picker in one immutable UI
 * state flow, and sends one-off events, such as starting a location lookup or opening a trend,
 * through a shared flow. Setup first fills the picker from the saved place, a cached place list or
 * an API call, then either auto-reloads or loads trends once. Picking a place, or resolving the
 * current location, narrows the picker to one country's places, saves the chosen place and reloads
 * trends for it. selectedCountryCode and availablePlaces are shared mutable state that every
 * picker rebuild reads, so they must be set before the rebuild runs.
 */
package com.fennoria.pf_tw.trend

import androidx.lifecycle.viewModelScope
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_tw.trend.domain.UserSelectedPlace
import com.fennoria.pf_tw.trend.domain.isCountry
import com.fennoria.pf_tw.trend.domain.isSupername
import com.fennoria.pf_tw.trend.repository.AvailablePlaceRepository
import com.fennoria.pf_tw.trend.repository.SelectedPlaceRepository
import com.fennoria.pf_tw.trend.repository.TrendRepository
import com.fennoria.pf_tw.trend.usecase.AvailablePlaceLoadUseCase
import com.fennoria.pf_tw.trend.usecase.ClosestPlaceLoadUseCase
import com.fennoria.pf_tw.trend.util.TrendUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Location
import twitter4j.Trend

class TwTrendFragmentViewModel : LazyColumnViewModel() {

    /**
     * Guards setup against overlapping runs. It is set inside the launched coroutine and cleared
     * in its finally block, so a second setup call that arrives while the first is still suspended
     * returns at once.
     */
    private var setupOngoing = false

    /**
     * Whole screen state. It is replaced by copy through _uiState.update, so each collector sees
     * one consistent snapshot of items, picker entries and selected index.
     */
    data class TwTrendFragmentUiState(
        val items: List<Trend> = emptyList(),
        val placeSpinnerItems: List<PlaceSpinnerItem> = emptyList(),
        val placeSpinnerSelectedIndex: Int = 0,
    )

    /**
     * One picker entry. The entry that triggers loading more places has WOEID_OTHER_PLACE as its
     * woeid. Places below country level get a leading space in their name.
     */
    data class PlaceSpinnerItem(
        val name: String,
        val woeid: Int
    )

    /**
     * One-shot events for the UI. They are sent through a MutableSharedFlow with no replay, so an
     * event emitted while no collector is active is not delivered later.
     */
    sealed class Effect {
        data object StartGetCurrentLocation : Effect()
        data class ShowTrendDetail(val index: Int, val trend: Trend) : Effect()
        data class ShowTrendContextMenu(val index: Int, val trend: Trend) : Effect()
    }

    private val _uiState = MutableStateFlow(TwTrendFragmentUiState())
    val uiState: StateFlow<TwTrendFragmentUiState> = _uiState.asStateFlow()

    // 国選択項目が選ばれたら利用可能Placeを更新する
    var selectedCountryCode: String? = null

    // ドロップダウンメニューの開閉状態
    val isDropDownExpanded = MutableStateFlow(false)

    // 利用可能な地域一覧
    var availablePlaces: List<Location>? = null

    // 現在地取得中
    val locationLoading = MutableStateFlow(false)

    /**
     * Size for the lazy column base class, read from the current state value on each access.
     */
    override val itemCount: Int
        get() = uiState.value.items.size

    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    // region #setup(初期設定を行う。必要ならAPI問い合わせやトレンド取得など)

    /**
     * 初期設定処理を行う。
     */
    override fun startInitialLoader() {
        // 初期化, 初回更新処理
        viewModelScope.launch {
            // setup launches its own coroutine, so this outer launch finishes as soon as that one
            // has started.
            setup()
        }
    }

    /**
     * The steps run in a fixed order: login check, picker setup, auto-reload, and finally a
     * one-time trend load that runs only while the list is still empty.
     */
    fun setup() {
        // 初期化, 初回更新処理
        viewModelScope.launch {
            logger.dd("start: setupOngoing[$setupOngoing]")
            if (setupOngoing) {
                logger.dd("setupOngoing なのでキャンセル")
                return@launch
            }
            try {
                setupOngoing = true
                // Without a login nothing is loaded, and the finally block still clears the guard.
                if (!accountProvider.isAlreadyLogin()) {
                    logger.dd("未認証なので処理なし")
                    return@launch
                }

                // setupPlace returns false on every path shown, so control goes on to the
                // auto-reload check.
                if (setupPlace()) {
                    logger.dd("Place初期化, Location取得開始")
                    return@launch
                }

                // An auto-reload has already loaded trends with forceReload true, so the load
                // below is skipped when it ran.
                if (doAutoReload()) {
                    logger.dd("オートリロード")
                    return@launch
                }

                // 初回データ取得
                if (uiState.value.items.isEmpty()) {
                    logger.dd("トレンド取得開始(キャッシュ)")
                    // キャッシュからの読み込みは正確な値があるとき(WOEID!=-1)のみ行う
                    val newPlace = SelectedPlaceRepository().load()
                    // A saved place whose woeid is WOEID_OTHER_PLACE (-1) has no exact area, so no
                    // stored trends are loaded for it at this point.
                    if (newPlace.woeid == TwTrendFragmentViewModel.WOEID_OTHER_PLACE) {
                        logger.dd("WOEID不明のためトレンドキャッシュ取得しない")
                    } else {
                        logger.dd("トレンドキャッシュ取得開始")
                        // Passes forceReload false, while refresh and auto-reload pass true.
                        loadItems(false)
                    }
                }
            } finally {
                // Cleared in finally, so an early return or an exception never leaves later setup
                // calls blocked.
                setupOngoing = false
            }
        }
    }

    /**
     * [#setup] 地域Spinnerを初期化する
     */
    private suspend fun setupPlace(): Boolean {
        // 既に Spinner 初期化済みなら何もしない
        if (uiState.value.placeSpinnerItems.isNotEmpty()) {
            logger.dd("既に Spinner 初期化済みなので skip")
            // The picker already has entries, so a repeated setup keeps the user's current picker.
            return false
        }
        // A null name means the user never chose a place, and a negative woeid means there is no
        // exact area.
        val place = SelectedPlaceRepository().load()
        logger.dd("place[$place], selectedCountryCode[$selectedCountryCode]")
        // This branch only logs which country source applies; selectedCountryCode may already hold
        // a code that was set before setup.
        if (place.name == null || place.woeid < 0) {
            logger.dd("ユーザー選択地域なしなので地域判定")
            if (selectedCountryCode != null) {
                logger.dd("SIM による国判定結果[$selectedCountryCode]を利用する")
            } else {
                logger.dd("地域未指定, 国不明 => WorldWide で続行")
            }
        }
        // A saved country code overrides the current value, and a null saved code leaves the
        // previous value in place.
        place.countryCode?.let {
            selectedCountryCode = it
        }
        logger.dd("selectedCountryCode: $selectedCountryCode")

        // P: 選択地域がないときは利用可能地域一覧をAPIで取得する
        if (place.name == null) {
            // 「選択地域」がないのでavailable一覧取得から始める(初回起動)
            logger.dd("P: 「選択地域」がないのでavailable一覧取得から始める(初回起動)")
            // On first run the place list is fetched and the picker is built from it, with no
            // trend load here; setup then continues to the auto-reload and first-load checks.
            loadAvailablePlacesFromAPI()   // → loadPlacesForCountryCode()
            logger.dd("done")
            return false
        }
        logger.dd("地域一覧がないのでキャッシュファイルからロードする")
        // Reads the cached place list on the IO dispatcher; a null result keeps whatever
        // availablePlaces already held.
        val loaded =
            withContext(Dispatchers.IO) {
                AvailablePlaceRepository(pagerFragmentViewModel).loadFromFile()
            }
        loaded?.let {
            availablePlaces = it
        }
        logger.dd("availablePlaces[${availablePlaces?.size}]")

        // Q: 利用可能地域一覧および選択国(countryCode)がある場合
        //    同国内の利用可能地域を Spinner に設定して選択値を設定する
        if (availablePlaces != null && place.countryCode != null) {
            // 地域一覧をロードして選択状態に設定する
            logger.dd("Q: 地域一覧と選択国あり なので同一国をロードし選択する[${place.countryCode}][${place.name}]")
            // Rebuilds the picker for the saved country, then looks up the saved woeid in it. For
            // example, in [Other, Japan, Tokyo, Osaka] a saved Tokyo selects index 2. If the woeid
            // is missing, the index set by the rebuild stays (1 when the country entry was found).
            loadPlacesForCountryCode()
            uiState.value.placeSpinnerItems.indexOfFirst {
                it.woeid == place.woeid
            }.takeIf { it >= 0 }?.let { index ->
                logger.dd("選択地域[" + place.name + "]の選択状態変更: $index")
                _uiState.update {
                    it.copy(placeSpinnerSelectedIndex = index)
                }
            }
        } else {
            // R: 選択地域のみをロードする
            logger.dd("R: 選択地域のみをロードする[${place.name}]")
            // Without a cached list or a saved country code, the picker holds only the saved place
            // and the Other entry, for example [Tokyo, Other] with Tokyo selected. changePlace
            // handles this two-entry form separately.
            _uiState.update {
                it.copy(
                    placeSpinnerItems = listOf(
                        PlaceSpinnerItem(place.name, place.woeid),
                        getOtherPlaceSpinnerItem()
                    ),
                    placeSpinnerSelectedIndex = 0
                )
            }
        }
        logger.dd("done")
        return false
    }

    /**
     * プレビュー用の状態を設定する
     */
    fun setPreviewData(uiStateValue: TwTrendFragmentUiState) {
        // Replaces the whole state directly, without any loading.
        _uiState.value = uiStateValue
    }

    // endregion

    // region #list_control(リスト制御系)

    override fun refresh() {
        // 再度リロード
        logger.dd("start")
        viewModelScope.launch {
            // Passes forceReload true, unlike the setup and place-change loads, which pass false.
            loadItems(true)
        }
    }

    /**
     * 選択地域のトレンドを取得し一覧に設定する。
     */
    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // 一覧クリア
            _uiState.update {
                // The list is emptied first so that the previous place's trends are not shown
                // while loadItemsIn suspends for the new ones.
                it.copy(items = emptyList())
            }

            // 再度ロード
            _uiState.update {
                it.copy(items = loadItemsIn(forceReload))
            }
            true
        }
    }

    /**
     * Resolves the place to query, loads its trends on the IO dispatcher, records the repository's
     * last-modified time and returns the list with duplicates removed.
     */
    private suspend fun loadItemsIn(forceReload: Boolean): List<Trend> {
        // 選択済地域がないなら WorldWide で取得する
        val placeInPreference = SelectedPlaceRepository().load()
        // Same rule as in setup: a null name or a negative woeid (such as WOEID_OTHER_PLACE) means
        // WorldWide, with woeid 1 and no country code.
        val selected = if (placeInPreference.name == null || placeInPreference.woeid < 0) {
            UserSelectedPlace("WorldWide", 1, null)
        } else placeInPreference

        // ロード
        val repository = TrendRepository(pagerFragmentViewModel, selected)
        val trends = withContext(Dispatchers.IO) {
            repository.loadAsync(forceReload)
        }

        // 最終更新日を保持
        repository.store.lastModified?.let { pagerFragmentViewModel.setLastLoadedTime(it) }

        // 重複除去して反映
        return TrendUtil.removeDuplicatedTrends(trends.trends)
    }

    /**
     * 利用可能なLocation一覧をAPIで取得（WoeIDと名称をスピナーに設定）
     */
    suspend fun loadAvailablePlacesFromAPI() {
        // Fetches the full place list on the IO dispatcher.
        val places =
            withContext(Dispatchers.IO) {
                AvailablePlaceLoadUseCase(pagerFragmentViewModel).loadAsync()
            }
        // On failure, availablePlaces and the picker are left unchanged and the error is passed on
        // without an exception object.
        if (places == null) {
            // 取得失敗時のメッセージ出力、処理中断
            logger.ee("地域一覧取得失敗")
            pagerFragmentViewModel.handleException(null)
        } else {
            // Stored before the rebuild, because loadPlacesForCountryCode reads availablePlaces.
            availablePlaces = places

            // 地域一覧設定
            loadPlacesForCountryCode()
        }
    }

    /**
     * Builds the picker from availablePlaces and selectedCountryCode. With a non-empty code, for
     * example JP, the list is [Other, Japan if found, then the JP places where isCountry is
     * false], and index 1 is selected when Japan was found. Without a code, the list holds every
     * place where isCountry or isSupername is true, and index 0 is selected.
     */
    private fun loadPlacesForCountryCode() {
        logger.dd("start, selectedCountryCode[$selectedCountryCode]")
        // 地域一覧クリア
        _uiState.update {
            // Cleared first; updatePlacesToSpinner later sets the final list in a single update.
            it.copy(placeSpinnerItems = emptyList())
        }
        val newPlaces = ArrayList<Location?>()
        var selectedIndex = 0
        selectedCountryCode
            ?.takeIf { it.isNotEmpty() }  // 国が選択済なら同一国内地域一覧にする
            ?.let {
                // The null slot becomes the Other entry in updatePlacesToSpinner, at index 0 in
                // this branch.
                newPlaces.add(null)  // その他 は null で追加

                availablePlaces?.let { availablePlacesForCheck ->
                    // 同じ国の国IDを先頭追加
                    availablePlacesForCheck.firstOrNull { location ->
                        selectedCountryCode == location.countryCode && isCountry(location)
                    }?.let { country ->
                        newPlaces.add(country)
                        selectedIndex = 1   // 国を選択する
                    }
                    newPlaces.addAll(availablePlacesForCheck.filter { location -> selectedCountryCode == location.countryCode && !isCountry(location) })
                }
            }

        // The list is empty here only when no country code is set, because the branch above always
        // adds the null slot first; in that case the picker gets no Other entry.
        if (newPlaces.size == 0) {
            // 国と上位地域を追加する
            availablePlaces?.let { availablePlacesForSelect ->
                newPlaces.addAll(availablePlacesForSelect.filter { location -> isCountry(location) || isSupername(location) })
            }
        }


        updatePlacesToSpinner(newPlaces, selectedIndex)
        logger.dd("Places: ${newPlaces.size}, 選択[${selectedIndex}]")
    }

    /**
     * 一定時間が経過していたらオートリロードする
     */
    private suspend fun doAutoReload(): Boolean {
        // Returns true only when it has started a reload, which makes setup skip its own first
        // load.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.dd("通信中なのでオートリロードキャンセル")
            return false
        }

        val lastLoadedTime = pagerFragmentViewModel.mLastLoadedTime
        // A last load time of zero or less means no earlier load is known, so there is no elapsed
        // time to measure.
        if (lastLoadedTime <= 0) {
            logger.dd("前回の取得時刻が不明なのでオートリロードキャンセル")
            return false
        }
        val elapsedSecSinceLastLoaded = pagerFragmentViewModel.elapsedSecSinceLastLoaded
        logger.dd("経過時間[$elapsedSecSinceLastLoaded" + "sec] 制限時間[${TPConfig.tabAutoReloadIntervalSec.value}" + "sec]")
        // An interval of 0 turns auto-reload off.
        if (TPConfig.tabAutoReloadIntervalSec.value.toInt() == 0) {
            logger.dd("オートリロード無効")
            return false
        }
        // Reloads only when the interval is at least 1 and the elapsed seconds have reached it.
        // For example, with an interval of 600, 720 seconds elapsed triggers a reload and 300
        // seconds does not.
        if (1 <= TPConfig.tabAutoReloadIntervalSec.value.toInt() && TPConfig.tabAutoReloadIntervalSec.value.toInt() <= elapsedSecSinceLastLoaded) {
            // リロードする
            delay(300L) // タブ表示アニメーションを待つ
            // Checked again after the delay, because a load may have started while waiting; in
            // that case returning false lets setup go on.
            if (pagerFragmentViewModel.isCurrentJobRunning()) {
                return false
            }
            loadItems(true)
            return true
        }
        return false   // 何も処理なし
    }

    companion object {
        /**
         * Marker woeid for the Other picker entry. Because it is negative, loadItemsIn treats a
         * saved place with this woeid as WorldWide.
         */
        const val WOEID_OTHER_PLACE = -1
    }

    // endregion

    // region #place_selection(地域スピナー選択処理)
    fun onPlaceSelected(index: Int, placeSpinnerItem: PlaceSpinnerItem) {
        // The index is updated at once so the picker shows the choice; the place change runs after
        // a short delay in its own coroutine.
        _uiState.update {
            it.copy(placeSpinnerSelectedIndex = index)
        }
        viewModelScope.launch {
            // 少し待ってから地域を変更する
            delay(100)
            changePlace(index, placeSpinnerItem)
        }
    }

    /**
     * With a two-entry picker whose other entry is WorldWide, choosing Other fetches the full list
     * and reopens the dropdown. Choosing a real place saves it and loads its trends. Choosing
     * Other in any other case rebuilds the list with no country and switches to WorldWide.
     */
    private suspend fun changePlace(position: Int, selectedItem: PlaceSpinnerItem) {
        val currentPlaces = uiState.value.placeSpinnerItems
        logger.dd("position[$position], currentPlaces[${currentPlaces.size}], selectedItem[${selectedItem.name}]")

        // "その他"を押した時点で、選択地域<>その他 になっている場合は 2 件しかない
        if (currentPlaces.size <= 2) {
            // Reads the entry that was not chosen: index 1 when position is 0, otherwise index 0.
            // For example, [WorldWide(1), Other(-1)] with position 1 gives WorldWide.
            val countryCodeCurrent = currentPlaces.getOrNull(if (position == 0) 1 else 0)
            val isWorldWideSelected = countryCodeCurrent?.woeid == 1
            // The country code is cleared for any choice in a small picker, so that a country
            // choice below narrows the list to that country.
            selectedCountryCode = null

            if (selectedItem.woeid == -1) {
                logger.dd("「その他」なのでPlace一覧取得")
                if (isWorldWideSelected) {
                    // WorldWide 選択中に「その他」が選ばれたのでAPIで地域一覧を取得
                    loadAvailablePlacesFromAPI()
                    isDropDownExpanded.value = true
                    return
                }
            }
        }

        // Rejects an index that is outside the current list, which may have changed during the
        // delay.
        if (position < 0 || position >= currentPlaces.size) {
            logger.ee("選択位置が範囲外: $position")
            return
        }

        if (selectedItem.woeid != -1) {
            logger.dd("トレンド地域選択 [" + position + "] selectedCountryCode[" + selectedCountryCode + "][" + selectedItem.name + "][" + selectedItem.name + "] woeid[" + selectedItem.woeid + "]")
            // 国, アジア, 北米, 世界 を選択したとき
            val location = availablePlaces?.find { it.woeid == selectedItem.woeid }
            if (location == null) {
                logger.ee("Place not found: $selectedItem")
                return
            }
            // A country choice narrows the picker only while no country is set. Choosing another
            // place inside an already narrowed list keeps that list.
            if (selectedCountryCode.isNullOrEmpty()) {   // 国未選択状態のときのみ
                if (isCountry(location)) {
                    logger.dd("国選択 ⇒ 地域一覧更新")

                    // 同一国の地域一覧をロード
                    selectedCountryCode = location.countryCode
                    loadPlacesForCountryCode()
                }
            }

            // 選択項目を保存、トレンド取得処理
            SelectedPlaceRepository().save(location)

            logger.dd("トレンド取得開始")
            // Loads trends for the newly saved place with forceReload false.
            loadItems(false)
            return
        }

        // その他の場合は WorldWide で取得する
        logger.dd("[$position] selectedCountryCode[$selectedCountryCode] => その他")
        // 国は選択解除状態にする
        selectedCountryCode = null
        // Other on a full picker rebuilds the list with no country, fetching the list first if it
        // was never loaded.
        if (availablePlaces == null) {
            loadAvailablePlacesFromAPI()   // → loadPlacesForCountryCode()
        } else {
            loadPlacesForCountryCode()
        }

        // WorldWideを保存してロード
        // currentPlacesはまだ更新されていないので availablePlaces から取得する
        availablePlaces?.find {
            it.woeid == 1
        }.also {
            // This return leaves changePlace, so nothing is saved or loaded when WorldWide (woeid
            // 1) is not in the list.
            if (it == null) {
                logger.ee("WorldWide not found")
                return
            }
            SelectedPlaceRepository().save(it)

            logger.dd("トレンド取得開始: WorldWide")
            loadItems(false)

        }
    }

    /**
     * The label comes from string resources, and the woeid is WOEID_OTHER_PLACE.
     */
    private fun getOtherPlaceSpinnerItem(): PlaceSpinnerItem {
        return PlaceSpinnerItem(
            MyContext.getContext().getString(R.string.load_another_locations),
            WOEID_OTHER_PLACE
        )
    }

    /**
     * A null place becomes Other, and places where neither isCountry nor isSupername holds get one
     * leading space. An out-of-range selectedIndex falls back to 0, for example index 1 on a
     * one-entry list.
     */
    private fun updatePlacesToSpinner(places: List<Location?>, selectedIndex: Int) {
        logger.dd("Place一覧更新[" + places.joinToString(",") { location -> location?.name ?: "null" } + "]")

        // Spinnerに設定
        val newPlaceSpinnerItems = ArrayList<PlaceSpinnerItem>()
        for (place in places) {
            if (place == null) {
                // 「その他」表示用
                newPlaceSpinnerItems.add(getOtherPlaceSpinnerItem())
                continue
            }
            if (!isCountry(place) && !isSupername(place)) {
                // 国内の地域は字下げして表示する
                newPlaceSpinnerItems.add(PlaceSpinnerItem(" " + place.name, place.woeid))
                continue
            }

            // 国名を設定
            newPlaceSpinnerItems.add(PlaceSpinnerItem(place.name, place.woeid))
        }

        _uiState.update {
            it.copy(
                placeSpinnerItems = newPlaceSpinnerItems,
                placeSpinnerSelectedIndex = selectedIndex.takeIf { it in newPlaceSpinnerItems.indices } ?: 0
            )
        }
    }

    // endregion

    // region #current_place(現在地周辺の地域取得)
    fun onClickCurrentPlace() {
        viewModelScope.launch {
            // Only emits the effect; the location lookup itself is left to the collector.
            _effect.emit(Effect.StartGetCurrentLocation)
        }
    }

    /**
     * 現在位置周辺の地域一覧をAPI経由で取得する
     */
    fun loadClosestPlacesFromAPI(latitude: Double, longitude: Double, f: TwTrendFragment) {
        viewModelScope.launch {
            // The first result is used as the nearest place. A null or empty result leaves the
            // picker untouched and reports an error.
            val loadUseCase = ClosestPlaceLoadUseCase(f, latitude, longitude).loadAsync()
            logger.dd("${loadUseCase?.toString()}")
            if (loadUseCase.isNullOrEmpty()) {
                // 地域が取れないのでトレンドは取得しない
                pagerFragmentViewModel.handleException(null)
            }
            else {
                // 最近傍地域を選択済にする
                val firstPlace = loadUseCase[0]

                // With a loaded list, the picker is narrowed to the nearest place's country and
                // the matching row is selected. The loop keeps the last match, and the index stays
                // 0 when there is none.
                if (availablePlaces != null && availablePlaces!!.isNotEmpty()) {
                    logger.dd("同一国のPlace一覧ロード")

                    selectedCountryCode = firstPlace.countryCode
                    loadPlacesForCountryCode()

                    // スピナーの該当行を選択状態にする
                    var selectedIndex = 0
                    val placeSpinnerItems = uiState.value.placeSpinnerItems

                    for (i in placeSpinnerItems.indices) {
                        if (placeSpinnerItems[i].woeid == firstPlace.woeid) {
                            selectedIndex = i
                        }
                    }
                    logger.dd("選択地域[${firstPlace.name}]の選択状態変更: $selectedIndex")

                    _uiState.update {
                        it.copy(placeSpinnerSelectedIndex = selectedIndex)
                    }
                } else {
                    logger.dd("availableが取れないので現在の地域だけ追加する")
                    // 最も近い地域だけ設定
                    updatePlacesToSpinner(listOf(firstPlace, null), 0)
                }

                // 選択項目を保存、トレンド取得処理
                SelectedPlaceRepository().save(firstPlace)

                logger.dd("トレンド取得開始")
                loadItems(false)
            }
        }
    }

    // endregion

    // region #trend_click(トレンドをタップした場合の処理)

    fun onClickTrend(index: Int, trend: Trend) {
        // 詳細表示
        viewModelScope.launch {
            // Passes the row index and trend unchanged, so the collector can act on that row.
            _effect.emit(Effect.ShowTrendDetail(index, trend))
        }
    }

    fun onLongClickTrend(index: Int, trend: Trend) {
        // コンテキストメニュー表示
        viewModelScope.launch {
            _effect.emit(Effect.ShowTrendContextMenu(index, trend))
        }
    }
    // endregion

}
