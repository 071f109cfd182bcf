/*
 * Runs the search bar of a timeline fragment. It wires the search field and its buttons (search,
 * clear, double quote, minimize and maximize) on the fragment's binding. Typed keywords go either
 * to a callback passed in by the caller or into the pane's stored search name, followed by a
 * forced reload. onCreateView must be called before any other method, because every other method
 * reads the lateinit binding. Keyboard show and hide calls run in coroutines launched on the
 * fragment after short delays. Any text change clears the saved-search selection and resets the
 * undo button through ClearUndoButtonPresenter.
 */
package com.fennoria.pf_timeline.presenter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_timeline.databinding.FragmentTimelineBinding
import com.fennoria.pf_timeline.timeline.TimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no views of its own: all UI access goes through binding, and pane, view-model and activity
 * state are read from the fragment f.
 */
class SearchFragmentDelegate(
    private val f: TimelineFragment
) {
    private val logger: MyLogger = f.logger
    /**
     * Built on first use, which in practice is the first text change in searchEdit, once the
     * watcher has been installed.
     */
    val clearUndoButtonPresenter: ClearUndoButtonPresenter by lazy {
        ClearUndoButtonPresenter(f)
    }
    /**
     * This id and the name below are cleared together by any edit of searchEdit; only a non-null
     * name makes the watcher reset the save/delete button.
     */
    var mLastSelectedSavedSearchId: Long? = null
    var mLastSelectedSavedSearchName: String? = null
    /**
     * Reading this before onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentTimelineBinding

    private fun hideSoftKeyboard() {
        // Moving focus off searchEdit also makes its focus listener hide the clear button.
        f.mRecyclerViewPresenter.requestFocus() // タイムライン側にフォーカス

        f.launch {
            // The hide is deferred 100 ms after the focus move and uses the recycler view as the
            // view passed to SoftKeyboardUtil.
            delay(100)
            SoftKeyboardUtil.hideSoftKeyboard(f.activity, f.mRecyclerViewPresenter.mRecyclerView)
        }
    }

    /**
     * Opening: the panel starts at -h (1.5 × maximize button height, e.g. 40 px gives 60) and
     * slides to 0, and the closed bar is hidden at once. Closing: the panel slides from 0 to -h
     * (1.2 × minimize height, e.g. 40 px gives 48), and the closed bar appears only when the
     * animation ends.
     */
    private fun setSearchAreaAnimation(visible: Boolean) {
        val searchAreaOpened = binding.searchAreaOpened
        val searchAreaClosed = binding.searchAreaClosed
        val maximizeSearchAreaButton = binding.maximizeSearchAreaButton
        val minimizeSearchAreaButton = binding.minimizeSearchAreaButton
        // Set visible for both directions so the slide is drawn even when opening from GONE.
        searchAreaOpened.visibility = View.VISIBLE
        val h = if (visible) {
            (maximizeSearchAreaButton.height * 1.5).toInt()
        } else {
            (minimizeSearchAreaButton.height * 1.2).toInt()
        }
        logger.dd("animation start, visible[$visible], h[$h]")
        val animator = ObjectAnimator.ofFloat(
            searchAreaOpened,
            "translationY",
            if (visible) {
                0f
            } else {
                -h.toFloat()
            }
        )
        // The animator is given only an end value, so it starts from the current translationY;
        // this assignment sets the starting point.
        searchAreaOpened.translationY = if (visible) {
            -h.toFloat()
        } else {
            0f
        }
        if (visible) {
            searchAreaClosed.visibility = View.GONE
        }
        animator.duration = 300
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // Resets translationY to 0 so the next run starts from the resting position; after
            // closing, the panel is GONE, so the reset is not seen.
            override fun onAnimationEnd(animation: Animator) {
                logger.dd("animation end, visible[$visible]")
                searchAreaOpened.translationY = 0f
                if (!visible) {
                    searchAreaClosed.visibility = View.VISIBLE
                }
                searchAreaOpened.visibility = if (!visible) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animator.start()
    }

    /**
     * setText fires the text watcher, so any saved-search selection is dropped before the pane is
     * updated. searchName is assigned before recreatePaneInfoJson and the reload event are called.
     */
    fun changeSearchKeyword(searchKeyword: String?) {
        logger.dd("検索Editに反映する")
        val searchEdit = binding.searchEdit
        searchEdit.setText(searchKeyword)

        // paneInfo の検索条件も更新
        logger.dd("paneInfo も変更する [${f.paneInfo.param.searchName}] => [$searchKeyword]")
        f.paneInfo.param.searchName = searchKeyword
        f.pagerFragmentViewModel.recreatePaneInfoJson()
        f.pagerFragmentViewModel.doForceReloadEvent.call()
    }

    fun hideSoftKeyboardIfKeywordPresents() {
        // Throws ClassCastException if the fragment does not implement
        // SearchTimelineFragmentInterface; a null or empty keyword leaves the keyboard alone.
        val keyword = (f as SearchTimelineFragmentInterface).searchText
        if (keyword.isNullOrEmpty()) return

        // キーワードが設定済みの場合はキーボード非表示
        logger.dd("キーボードを隠す")
        hideSoftKeyboard()
    }

    fun onCreateView(binding: FragmentTimelineBinding) {
        this.binding = binding
    }

    fun prepareDoubleQuoteButton() {
        binding.doubleQuoteButton.visibility = View.VISIBLE
        val d = TPIcons.doubleQuote.toDrawable(
            f.requireContext(),
            IconSize(20)
        )
        binding.doubleQuoteButton.setImageDrawable(d)
        binding.doubleQuoteButton.setOnClickListener { treatDoubleQuoteButton() }
    }

    fun setupOpenCloseSearchAreaButton() {
        // When the fragment has no activity, neither button gets an icon or a click listener.
        val activity = f.activity ?: return

        val minimizeSearchAreaButton = binding.minimizeSearchAreaButton

        minimizeSearchAreaButton.setImageDrawable(
            TPIcons.minimizeButton.toDrawable(
                activity,
                IconSize(20)
            )
        )
        minimizeSearchAreaButton.setOnClickListener { setSearchAreaAnimation(false) }

        val maximizeSearchAreaButton = binding.maximizeSearchAreaButton

        maximizeSearchAreaButton.setImageDrawable(
            TPIcons.maximizeButton.toDrawable(
                activity,
                IconSize(20)
            )
        )
        maximizeSearchAreaButton.setOnClickListener { setSearchAreaAnimation(true) }
    }

    /**
     * The callback gets the raw text without trimming, so "  " starts a search, while an empty
     * field does nothing and keeps the keyboard open.
     */
    fun setupSearchButton(startSearchLogic: (String) -> Unit) {
        binding.searchButton.also { searchButton ->
            searchButton.visibility = View.VISIBLE
            searchButton.setOnClickListener { v ->
                val activity = f.activity ?: return@setOnClickListener
                val keyword = binding.searchEdit.text.toString()
                if (keyword.isEmpty()) return@setOnClickListener

                SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                startSearchLogic(keyword)
            }
        }
    }

    fun setupSearchEditListeners(startSearchLogic: (String) -> Unit) {
        // Without an activity, none of the listeners are installed; the captured activity is
        // reused later by the editor-action listener.
        val activity = f.activity ?: return
        binding.searchEdit.also { searchEdit ->
            searchEdit.visibility = View.VISIBLE
            searchEdit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Any edit clears the saved search choice, including text set through setText
                    // by changeSearchKeyword or setupSearchEditCursorKeysAndKeyword.
                    if (mLastSelectedSavedSearchName != null) {
                        // 保存済み検索の選択を解除する
                        mLastSelectedSavedSearchName = null
                        mLastSelectedSavedSearchId = null

                        // Putting the button back to its save label and disabling it keeps a stale
                        // delete action from applying to edited text.
                        binding.searchSaveDeleteButton.also { searchSaveDeleteButton ->
                            // 保存ボタンに戻して無効化する
                            searchSaveDeleteButton.setText(R.string.search_save_button)
                            searchSaveDeleteButton.isEnabled = false
                        }
                    }
                    // Runs on every change, whether or not a saved search was selected.
                    clearUndoButtonPresenter.undoButtonToClearButton()
                }

                override fun afterTextChanged(s: Editable) {}
            })
            // && binds tighter than ||, so this fires for a null event (an IME action such as
            // search or go) or for an Enter ACTION_DOWN; an Enter ACTION_UP returns false.
            searchEdit.setOnEditorActionListener { v, _, event ->

                // Enterキーでのテキスト決定でも検索する
                // (ソフトキーボードのIme_Action(OS依存で"検索","実行"など)または物理キーボードのEnter)

                if (event == null || event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                    // Enterキー押下によるキーボード上での入力確定が行われた
                    logger.d("onEditorAction: enter")
                    val keyword = binding.searchEdit.text.toString()
                    if (keyword.isNotEmpty()) {
                        SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                        startSearchLogic(keyword)
                    }
                    // The event is consumed even when the field is empty, so Enter on empty text
                    // neither searches nor does anything else.
                    true
                } else {
                    false
                }
            }

            // The clear button is shown only while the search field has focus.
            searchEdit.setOnFocusChangeListener { _, hasFocus ->
                logger.dd("SearchEdit.onFocusChange[$hasFocus]")
                binding.searchClearButton.visibility = if (hasFocus) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Consuming a D-pad press at the edge of the text keeps the key from going on to focus
     * navigation, so focus stays in the field.
     */
    fun setupSearchEditCursorKeysAndKeyword() {

        binding.searchEdit.also { searchEdit ->
            /**
             * 左右カーソルキーで既に端にいる場合はキーイベントをここで消費する
             */
            searchEdit.setOnKeyListener { v, keyCode, event ->
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        val editText = v as EditText
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                // 左カーソルキーが押されたときの処理
                                logger.d("searchEdit.onKey(LEFT): [${editText.selectionStart},${editText.selectionEnd}][${editText.length()}]")
                                // Tests selectionStart even when text is selected: a selection
                                // [0,3] also swallows LEFT.
                                if (editText.selectionStart == 0) {
                                    // すでに一番左
                                    logger.d("searchEdit.onKey(LEFT): ignore (already left)")
                                    return@setOnKeyListener true // イベント処理終了
                                }
                            }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                // 右カーソルキーが押されたときの処理
                                logger.d("searchEdit.onKey(RIGHT): [${editText.selectionStart},${editText.selectionEnd}][${editText.length()}]")
                                // For example, "abc" with the cursor at 3 swallows RIGHT.
                                if (editText.selectionEnd == editText.length()) {
                                    logger.d("searchEdit.onKey(RIGHT): ignore (already right)")
                                    return@setOnKeyListener true // イベント処理終了
                                }
                            }
                            else -> {
                                // 上下カーソルキーその他は何もせずにそのまま処理を他に渡す
                            }
                        }
                    }
                    else -> {
                        // キーDownイベントのみ制御
                    }
                }
                // ACTION_UP events, up and down keys, and presses away from the edges pass through
                // to the default handling.
                false
            }

            // 検索キーワードのセット
            val searchText = f.paneInfo.param.searchName
            // This setText also fires the watcher. hasKeyword tests only for null, so an empty
            // searchName still shows the closed bar.
            if (searchText != null) {
                searchEdit.setText(searchText)
            }

            // keyword存在確認
            val hasKeyword = searchText != null

            // 開く
            binding.searchAreaOpened.visibility = if (!hasKeyword) View.VISIBLE else View.GONE

            // 閉じる
            binding.searchAreaClosed.visibility = if (hasKeyword) View.VISIBLE else View.GONE
        }
    }

    /**
     * With no keyword, it focuses the field and shows the keyboard after 200 ms, skipping this if
     * the fragment has detached. With a keyword, it hides the keyboard and reloads after 100 ms.
     */
    fun showKeyboardOrStartSearchForSearchActivity() {
        val searchText = f.paneInfo.param.searchName
        if (searchText.isNullOrEmpty()) {
            logger.dd("IME自動表示")
            // 空の場合は、IMEを表示
            binding.searchEdit.also { searchEdit ->
                searchEdit.requestFocus()

                // show keyboard
                f.launch {
                    delay(200)
                    val activity = f.activity ?: return@launch
                    SoftKeyboardUtil.showSoftKeyboard(activity, searchEdit)
                }
            }
        } else {
            hideSoftKeyboard()

            // delay しつつ、バックグラウンドでキーワードがあれば検索開始する
            f.launch {
                delay(100)
                if (searchText.isNotEmpty()) {
                    logger.dd("検索開始")
                    f.doReload()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun treatDoubleQuoteButton() {
        val searchEdit = binding.searchEdit
        val keyword = searchEdit.text.toString()
        // min and max put a selection made right to left into order.
        val start = minOf(searchEdit.selectionStart, searchEdit.selectionEnd)
        val end = maxOf(searchEdit.selectionStart, searchEdit.selectionEnd)
        logger.dd("start[$start], end[$end]")
        // No selection: the whole text gets a pair of quotes added or removed. "abc" with the
        // cursor at 1 becomes "\"abc\"" with the cursor at 2; "\"abc\"" becomes "abc" with the
        // cursor reset by setText. A lone quote becomes empty.
        if (start == -1 || end == -1 || start == end) {
            // 範囲指定がないので、全体の両端に " を補完する
            if (keyword.startsWith("\"") && keyword.endsWith("\"")) {
                // 既に " があるので削除する
                searchEdit.setText(keyword.substringAfter("\"").substringBeforeLast("\""))
            } else {
                // " がないので補完する
                searchEdit.setText("\"$keyword\"")
                // selectionStart is -1 when the field has no cursor, so there is no position to
                // restore.
                if (start != -1) {
                    // カーソル復旧
                    searchEdit.setSelection(start + 1)
                }
            }
        } else {
            // 指定範囲がある
            if (start >= 1
                && end <= keyword.length - 1
                && keyword.substring(start - 1, start) == "\""
                && keyword.substring(end, end + 1) == "\""
            ) {
                // 既に補完されているので削除する
                val left = keyword.substring(0, start - 1)
                // Unwrapping: for a"bc"d with "bc" selected (2..4), left is "a", mid is "bc" and
                // right is "d", giving "abcd".
                val mid = keyword.substring(start, end)
                val right = keyword.substring(end + 1)
                val newKeyword = left + mid + right
                searchEdit.setText(newKeyword)
                // The removed opening quote shifts the text left by one, so 2..4 becomes 1..3 and
                // covers "bc" again.
                searchEdit.setSelection(start - 1, end - 1)
            } else {
                // 前後を補完する
                val selected = keyword.substring(start, end)
                // Wrapping: "abcd" with 1..3 ("bc") selected becomes a"bc"d; the selection moves
                // to 2..4 so the same characters stay selected inside the quotes.
                val before = keyword.substring(0, start)
                val after = keyword.substring(end)
                searchEdit.setText("$before\"$selected\"$after")
                searchEdit.setSelection(start + 1, end + 1)
            }
        }
    }
}
