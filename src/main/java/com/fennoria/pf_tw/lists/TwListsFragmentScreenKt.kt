/*
 * Shows a pull-to-refresh list of user lists taken from a view model's UI state. Each row shows
 * the owner icon, the list name, the owner handle, an optional description, member and subscriber
 * counts, and a pin toggle. TwListsFragmentScreen collects uiState, isRefreshing and redrawCount
 * as Compose state and forwards row clicks, thumbnail taps and pin toggles to the view model. It
 * also syncs the scroll position both ways: it reports the first visible index up to the view
 * model and animates to positions the view model emits. Before building a view model with fixed
 * data, the previews set the global Theme and FontSize.
 */
package com.fennoria.pf_tw.lists

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeImpl
import com.fennoria.shared_core.util.SharedResourceUtil
import jp.quasatro.util.toCommaSeparatedString
import twitter4j.UserList

/**
 * Screen entry point; the caller's modifier goes on the LazyColumn, not on the outer pull-refresh
 * Box.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterialApi::class)
@Composable
fun TwListsFragmentScreen(modifier: Modifier = Modifier, viewModel: TwListsFragmentViewModel) {
    // Reading this value in composition subscribes the screen to redrawCount, so each new emission
    // forces a recomposition even when uiState has not changed.
    val effectList by viewModel.redrawCount.collectAsState(initial = 0)
    println("TwListsFragmentScreen: $effectList")
    LaunchedEffect(effectList) {
    }

    // Remembered across recompositions and shared by the LazyColumn, the first-visible-index
    // derivation and the scroll-to effect below.
    val listState = rememberLazyListState()

    val uiState by viewModel.uiState.collectAsState()
    val items = uiState.items
    // Every text and icon size below is multiplied by this scale, so rows grow with the user's
    // font setting.
    val fontScale = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme
    val refreshing by viewModel.isRefreshing.collectAsState()
    // The configured trigger distance becomes a whole number of dp before it is passed to the
    // pull-refresh state.
    val refreshThreshold = TPConfig.swipeRefreshTriggerDistanceDip.value.toInt().dp
    // onRefresh only asks the view model to refresh; the indicator keeps showing until the view
    // model sets isRefreshing back to false.
    val pullRefreshState = rememberPullRefreshState(refreshing, onRefresh = { viewModel.refresh() }, refreshThreshold)
    val haptics = LocalHapticFeedback.current

    // リストIDのセットを取得
    val pinnedListIds = uiState.pinnedListIds

    // pullRefresh must wrap the list so the LazyColumn's overscroll drives the indicator; the
    // indicator is drawn above the list because it is the later child.
    Box(
        Modifier
            .pullRefresh(pullRefreshState)
    ) {
        LazyColumn(
            modifier = modifier
                .fillMaxSize(),
            state = listState,
            content = {
                if (!uiState.loading) {
                    // While loading is true, no item is emitted at all, so the "no lists" text
                    // appears only after loading finishes with an empty list.
                    if (items.isEmpty()) {
                        item {
                            Text(
                                text = stringResource(R.string.no_lists_yet),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                textAlign = TextAlign.Start,
                                style = TextStyle(
                                    color = Color(theme.bodyTextColor.value),
                                    fontSize = 14.sp * fontScale,
                                    fontFamily = TPComposeFontProvider.myFontFamily
                                )
                            )
                        }
                    } else {
                        // One lazy item is emitted per list with no key, so Compose tracks rows by
                        // position; the index is captured for logging and the isLast check.
                        items.forEachIndexed { index, list ->
                            item {
                                // Pin state comes from the id set in uiState, not from the list
                                // itself, so a toggle shows up only when the view model publishes
                                // a new set.
                                val isPinned = pinnedListIds.contains(list.id)
                                // A whole-row tap calls onClick; a long press first plays a
                                // LongPress haptic and then calls onLongClick on the view model.
                                ComposeListItemView(
                                    list = list,
                                    isPinned = isPinned,
                                    modifier = Modifier
                                        .combinedClickable(
                                            onClick = {
                                                println("TwListsFragmentScreen: onClick($index)")
                                                viewModel.onClick(list)
                                            },
                                            onLongClick = {
                                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                                println("TwListsFragmentScreen: onLongClick($index)")
                                                viewModel.onLongClick(list)
                                            }
                                        ),
                                    onTogglePinned = { viewModel.toggleListPinned(it) },
                                    onClickThumbnail = { viewModel.onClickThumbnail(list) },
                                    onLongClickThumbnail = { viewModel.onLongClickThumbnail(list) },
                                    isLast = (index == items.lastIndex)
                                )
                                // The last row's item also holds the dummy spacer, sized by the
                                // view model's ratio, so it always follows the final row.
                                if (index == items.lastIndex) {
                                    TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatioForCompose)
                                }
                            }
                        }
                    }
                }
            }
        )
        // Pinned to the top centre of the Box, above the list content.
        PullRefreshIndicator(
            refreshing = refreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }

    // 現在の先頭インデックスを ViewModel に通知する
    val firstVisibleItemIndex by remember {
        // derivedStateOf turns frequent scroll changes into a state that changes only when the
        // index itself changes.
        derivedStateOf {
            listState.firstVisibleItemIndex
        }
    }

    // Restarts on each index change, e.g. scrolling from item 3 to item 4 calls
    // updateScrollPositionFromScreen(4) once.
    LaunchedEffect(firstVisibleItemIndex) {
        viewModel.updateScrollPositionFromScreen(firstVisibleItemIndex)
    }

    // ViewModel から指定された位置にリストを移動
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection lasts as long as this screen and restarts only
        // for a different view model; emissions are handled one at a time.
        viewModel.scrollPositionToScreen.collect { scrollPosition ->
            println("LaunchedEffect, scrollPosition: $scrollPosition")
            // Negative positions are ignored; 0 scrolls to the top and any other non-negative
            // value animates to that item.
            if (scrollPosition >= 0) {
                listState.animateScrollToItem(scrollPosition)
            }
        }
    }
}

/**
 * Renders one list row. The caller's modifier carries the row click, while the thumbnail and pin
 * button handle taps inside their own bounds. A null callback makes that tap do nothing.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ComposeListItemView(
    list: UserList,
    isPinned: Boolean,
    modifier: Modifier = Modifier,
    onTogglePinned: ((UserList) -> Unit)? = null,
    onClickThumbnail: (() -> Unit)? = null,
    onLongClickThumbnail: (() -> Unit)? = null,
    isLast: Boolean
) {
    val fontScale = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme
    Row(
        modifier = with(TPComposeUtil) {
            // The caller's modifier is applied first, then full width and the theme background.
            // IntrinsicSize.Min gives the row a bounded height for children that fill it
            // vertically.
            modifier
                .fillMaxWidth()
                .backgroundByColorAndGradient(theme.bgColor, theme.bgGradDiffLevel, theme.customBg)
        }
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val user = list.user
        // The label colour is looked up by the owner's user id under InstanceName.twitter, so all
        // lists of one owner share a colour.
        TPComposeUtil.ColorLabelArea(
            ColorLabel.getUserColor(InstanceName.twitter, user.id.toString()),
            theme,
            0
        )
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // アイコン
                val iconPainter = TPComposeUtil.resolveUserIconPainter(
                    user.profileImageURLHttps,
                    TPIcons.blueskyUserList
                )
                // The size follows the font scale; RoundedCornerShape(50) is 50 percent corners,
                // which clips the icon to a circle.
                val iconModifier = Modifier.size(36.dp * fontScale).clip(RoundedCornerShape(50))
                // The thumbnail's own click and long click consume gestures over the icon, so the
                // row handlers do not fire there.
                val clickModifier = Modifier.combinedClickable(
                    onLongClick = { onLongClickThumbnail?.invoke() },
                    onClick = { onClickThumbnail?.invoke() }
                )

                Image(
                    painter = iconPainter,
                    contentDescription = "icon",
                    modifier = iconModifier.then(clickModifier)
                )

                // weight(1f) gives the text column all width left after the icon, the 48dp pin
                // button and the 16dp spacer.
                Column(modifier = Modifier.padding(8.dp).weight(1.0f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The protected icon is shown before the name only when the list is not
                        // public.
                        if (!list.isPublic) {
                            TPComposeUtil.ImageByIconWithColor(
                                TPIcons.protected,
                                "protected",
                                modifier = Modifier.size(14.dp * fontScale)
                            )
                        }

                        Text(
                            text = list.name,
                            modifier = Modifier,
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = Color(theme.bodyTextColor.value),
                                fontSize = 14.sp * fontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily
                            )
                        )

                        Text(
                            text = "@" + user.screenName,
                            modifier = Modifier.padding(start = 4.dp),
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = Color(theme.dateTextColor.value),
                                fontSize = 12.sp * fontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily
                            )
                        )
                    }

                    // A null description is treated as empty, and an empty one adds no line at
                    // all.
                    val descriptionString = list.description ?: ""
                    if (descriptionString.isNotEmpty()) {
                        Text(
                            text = descriptionString,
                            modifier = Modifier,
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = Color(theme.dateTextColor.value),
                                fontSize = 12.sp * fontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily
                            )
                        )
                    }

                    run {
                        var s = ""
                        val memberCount = list.memberCount
                        // An "s" is added only for counts of 2 or more, so 0 and 1 both read
                        // "member"; with memberCount 2 and subscriberCount 0 only the member part
                        // appears.
                        s += memberCount.toCommaSeparatedString + " member" + if (memberCount.toInt() >= 2) "s" else ""
                        val subscriberCount = list.subscriberCount
                        // The subscriber part is appended after " / " only when at least one
                        // subscriber exists; exactly 1 reads "subscriber".
                        if (subscriberCount >= 1) {
                            s += " / " + subscriberCount.toCommaSeparatedString + " subscriber" + if (subscriberCount.toInt() >= 2) "s" else ""
                        }
                        Text(
                            text = s,
                            modifier = Modifier,
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = Color(theme.dateTextColor.value),
                                fontSize = 10.sp * fontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily
                            )
                        )
                    }
                }

                // Pinned Button
                val resource = SharedResourceUtil.getPinnedDrawableResource(isPinned, theme.isLightTheme)
                // The drawable is chosen from both pin state and whether the theme is light.
                val painter = painterResource(id = resource)
                val contentDesc = if (isPinned) "pinned" else "not pinned"
                // clickable is placed before padding, so the whole 48dp square is tappable while
                // the icon draws in the inner 24dp.
                Image(
                    painter = painter,
                    contentDescription = contentDesc,
                    modifier = Modifier
                        .size(48.dp)
                        .clickable {
                            println("pinned: $isPinned")
                            // The row does not flip its own state; it hands the list up, and the
                            // new pin state comes back through isPinned.
                            onTogglePinned?.invoke(list)
                        }
                        .padding(12.dp)
                )

                // A fixed 16dp gap keeps the pin button away from the row's end edge.
                Spacer(modifier = Modifier.width(16.dp))
            }
            // The divider is left out under the last row only.
            if (!isLast) {
                Divider(color = Color(theme.listDividerColor.value))
            }
        }
    }
}

// region Preview

@Preview
@Composable
@ExperimentalMaterialApi
internal fun TwListsFragmentScreenPreview_noItems() {
    // Must run before composing, because the screen reads the global Theme and FontSize during
    // composition.
    preparePreviewConfig()

    val viewModel = TwListsFragmentViewModel()
    viewModel.setPreviewData(
        TwListsFragmentViewModel.TwListsFragmentUiState(
            loading = false
        )
    )
    // With loading false and no items, this preview shows the "no lists" text.
    TwListsFragmentScreen(viewModel = viewModel)
}

@Preview
@Composable
@ExperimentalMaterialApi
internal fun TwListsFragmentScreenPreview_loading() {
    preparePreviewConfig()

    val viewModel = TwListsFragmentViewModel()
    viewModel.setPreviewData(
        TwListsFragmentViewModel.TwListsFragmentUiState(
            loading = true
        )
    )
    // With loading true and no refresh running, this preview renders an empty Box.
    TwListsFragmentScreen(viewModel = viewModel)
}

@Preview
@Composable
@ExperimentalMaterialApi
internal fun TwListsFragmentScreenPreview_Items() {
    preparePreviewConfig()

    val viewModel = TwListsFragmentViewModel()
    val items = listOf(
        FakeUserList(1, "リスト名A", "", 1, false),
        FakeUserList(
            2,
            "リスト名B",
            "すごく長い説明文が書いてあることも想定したいなと思っています。そうはいってもなかなか長い説明文というのはダミーで書くのも難しいんですよね。\nなかなかいい文章が思いつかないものです。",
            12345,
            true
        )
    )
    // Any list with id 1 shows the pinned drawable in this preview.
    val pinnedIds = setOf(1L)
    viewModel.setPreviewData(
        TwListsFragmentViewModel.TwListsFragmentUiState(
            loading = false,
            items = items,
            pinnedListIds = pinnedIds
        )
    )
    TwListsFragmentScreen(viewModel = viewModel)
}

/**
 * Replaces the global current theme and reloads the font size, so it changes state for everything
 * that later reads these globals.
 */
private fun preparePreviewConfig() {
    Theme.currentTheme = ThemeImpl()
    // Sets Android colour ints on the value holders that the screen wraps in Compose Color for
    // body and secondary text.
    Theme.currentTheme.bodyTextColor.value = android.graphics.Color.DKGRAY
    Theme.currentTheme.dateTextColor.value = android.graphics.Color.GRAY
    FontSize.load(100)
}

// endregion
