/*
 * Draws the trends screen in Compose: a row with a place dropdown and a current-location button
 * sits above a pull-to-refresh list of trends, all driven by TwTrendFragmentViewModel. State comes
 * down from the ViewModel's flows through collectAsState. User actions go back up as direct
 * ViewModel calls or writes to isDropDownExpanded. The scroll position travels both ways: the
 * screen reports the first visible index, and it scrolls to any non-negative index the ViewModel
 * emits. The previews install a theme and font scale globally before composing, because the
 * composables read those globals directly.
 */
package com.fennoria.pf_tw.trend

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeImpl

import icons.ArrowIcon
import icons.MapIcon

import jp.quasatro.util.toCommaSeparatedString

import twitter4j.Trend

/**
 * Top-level screen; the caller's modifier goes to the LazyColumn, not to the outer Box.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
@Composable
fun TwTrendFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: TwTrendFragmentViewModel,
) {
    // Reading this collected value during composition subscribes the screen, so each new
    // redrawCount forces a recomposition even though the value is only logged.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    println("TwTrendFragmentScreen: $redrawCount")
    // redrawCount の変化を知らせるダミーのEffect
    LaunchedEffect(redrawCount) { }

    // The list state is created here so both scroll effects below share the same LazyListState.
    val listState = rememberLazyListState()

    val uiState by viewModel.uiState.collectAsState()
    val items = uiState.items
    val theme = Theme.currentTheme
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The indicator follows the ViewModel's isRefreshing flag rather than local state, so it keeps
    // spinning until the ViewModel clears the flag after refresh().
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
        refreshThreshold = TPConfig.swipeRefreshTriggerDistanceDip.value.dp,
    )
    val haptics = LocalHapticFeedback.current

    // The pull-refresh modifier sits on the Box that wraps both the header row and the list, so a
    // drag anywhere in that area can trigger a refresh.
    Box(
        modifier = Modifier
            .pullRefresh(pullRefreshState)
            .background(Color(theme.bgColor.value)),
    ) {
        Column {
            // The scale is read once per composition and passed down, so the header and every row
            // use the same factor.
            val fontScale = FontSize.getComposeFontScale()
            PlaceSpinnerAndButton(
                uiState,
                theme,
                fontScale,
                viewModel
            )
            // weight(1f) lets the list take all height left under the header row inside the
            // Column.
            LazyColumn(
                modifier = modifier
                    .weight(1f),
                state = listState,
            ) {
                // Each trend becomes its own item with no key, so the index handed to the click
                // callbacks is its position in the current items list.
                items.forEachIndexed { index, trend ->
                    item {
                        TrendItem(
                            trend,
                            fontScale,
                            modifier = Modifier
                                .combinedClickable(
                                    onLongClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        println("TwTrendFragmentScreen: onLongClick($index)")
                                        viewModel.onLongClickTrend(index, trend)
                                    },
                                    onClick = {
                                        println("TwTrendFragmentScreen: onClick($index)")
                                        viewModel.onClickTrend(index, trend)
                                    }
                                )
                        )

                        // ダミーのSpacer
                        if (index == items.lastIndex) {
                            // The spacer is placed inside the last trend's item slot, so it
                            // appears only when the list has at least one trend.
                            TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatioForCompose)
                        }
                    }
                }
            }
        }
        // Declared after the Column so it draws on top of the list, anchored to the top centre of
        // the Box.
        PullRefreshIndicator(
            isRefreshing,
            pullRefreshState,
            Modifier.align(Alignment.TopCenter)
        )
    }


    // スクロール記憶処理
    val firstVisibleItemIndex by remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // derivedStateOf makes this restart only when the first visible index changes, not on every
    // scroll pixel, and each change is pushed to the ViewModel.
    LaunchedEffect(firstVisibleItemIndex) {
        viewModel.updateScrollPositionFromScreen(firstVisibleItemIndex)
    }

    // Keyed on the ViewModel, so the collector lives as long as this screen shows the same
    // ViewModel; a negative index is treated as "do not scroll".
    LaunchedEffect(viewModel) {
        viewModel.scrollPositionToScreen.collect { index ->
            println("LaunchedEffect, scrollPosition: $index")
            if (index >= 0) {
                listState.scrollToItem(index)
            }
        }
    }
}

/**
 * Header row: the place dropdown on the left of the right-aligned group, then the location button
 * or its progress spinner.
 */
@Composable
private fun PlaceSpinnerAndButton(
    uiState: TwTrendFragmentViewModel.TwTrendFragmentUiState,
    theme: Theme,
    fontScale: Float,
    viewModel: TwTrendFragmentViewModel,
) {
    // スピナーと現在地ボタン
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 8.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // スピナー
        Box {
            // Both values come from uiState, so the label and the menu always match the
            // ViewModel's current list.
            val itemList = uiState.placeSpinnerItems
            val selectedIndex = uiState.placeSpinnerSelectedIndex
            val dropDownExpanded by viewModel.isDropDownExpanded.collectAsState()

            Row(
                modifier = Modifier
                    .padding(8.dp)
                    .border(1.dp, Color(theme.listDividerColor.value), RoundedCornerShape(4.dp))
                    .clickable {
                        // Opening only sets the shared flag; the DropdownMenu below reads it back
                        // through collectAsState.
                        viewModel.isDropDownExpanded.value = true
                    },
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty list shows a blank label; otherwise selectedIndex must be a valid index
                // into itemList.
                Text(
                    text = if (itemList.isEmpty()) "" else itemList[selectedIndex].name,
                    modifier = Modifier
                        .padding(10.dp),
                    textAlign = TextAlign.Start,
                    style = TextStyle(
                        color = Color(theme.bodyTextColor.value),
                        fontSize = 12.sp * fontScale
                    ),
                )
                // ドロップダウンアイコン
                TPComposeUtil.ImageByIconWithColor(
                    iconWithColor = IconWithColor(ArrowIcon.CHEVRON_SMALL_DOWN),
                    contentDescription = "DropDown Icon",
                    modifier = Modifier
                        .size(24.dp)
                        .padding(start = 4.dp, end = 8.dp)
                )
            }

            // Both dismissing the menu and picking an item reset the flag to false, so the menu
            // closes either way.
            DropdownMenu(
                expanded = dropDownExpanded,
                onDismissRequest = {
                    viewModel.isDropDownExpanded.value = false
                },
            ) {
                // The position and the item are passed together, so the ViewModel gets both the
                // index to select and the item's data.
                itemList.forEachIndexed { index, item ->
                    DropdownMenuItem(
                        onClick = {
                            viewModel.isDropDownExpanded.value = false
                            println("TwTrendFragmentScreen: onClick(${item.name})")
                            viewModel.onPlaceSelected(index, item)
                        }
                    ) {
                        Text(
                            item.name,
                            modifier = Modifier,
                            style = TextStyle(fontSize = 12.sp * fontScale)
                        )
                    }
                }
            }
        }

        // While loading, the spinner replaces the compass icon, so the button cannot be tapped
        // again until loading ends.
        val locationLoading by viewModel.locationLoading.collectAsState()
        if (locationLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(32.dp)
                    .padding(8.dp)
            )
        } else {
            // 現在地ボタン
            TPComposeUtil.ImageByIconWithColor(
                iconWithColor = IconWithColor(MapIcon.COMPASS),
                contentDescription = "Compass Icon",
                modifier = Modifier
                    .size(32.dp)
                    .clickable {
                        viewModel.onClickCurrentPlace()
                    }
            )
        }
    }
}

/**
 * One trend row: the name on the left takes the free width, and an optional volume count sits on
 * the right.
 */
@Composable
private fun TrendItem(
    trend: Trend,
    fontScale: Float,
    modifier: Modifier = Modifier,
) {
    val theme = Theme.currentTheme
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(theme.bgColor.value))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fresh empty map on every composition; the annotated string adds no inline placeholders
        // for it to fill.
        val inlineContent = mutableMapOf<String, InlineTextContent>()
        Text(
            buildAnnotatedString {
                append(trend.name)
            },
            modifier = Modifier
                .weight(1f),
            textAlign = TextAlign.Start,
            inlineContent = inlineContent,
            style = TextStyle(
                color = Color(theme.bodyTextColor.value),
                fontSize = 13.sp * fontScale
            ),
        )
        val tweetVolume = trend.tweetVolume
        // Volumes below 1 hide the count, so the preview's -1 trend shows only its name while 25
        // and 12345 show formatted counts.
        if (tweetVolume >= 1) {
            Text(
                modifier = Modifier,
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color(theme.dateTextColor.value),
                    fontSize = 12.sp * fontScale
                ),
                text = stringResource(R.string.trend_tweet_count, tweetVolume.toCommaSeparatedString),
            )
        }
    }
}

/**
 * Preview of a single row with volume 2, which passes the >= 1 check, so the count text is drawn.
 */
@Preview(showBackground = true)
@Composable
fun TrendItemPreview() {
    preparePreviewConfig()

    TrendItem(
        FakeTrend("なにか", 2),
        fontScale = 1f,
    )
}

@Preview(showBackground = true)
@Composable
fun TwTrendFragmentScreenPreview() {
    preparePreviewConfig()

    // The ViewModel is built directly with no arguments, and its ui state is replaced before
    // composition, so the preview shows three trends and two places.
    val viewModel = TwTrendFragmentViewModel()
    // previewData を書き換える
    viewModel.setPreviewData(TwTrendFragmentViewModel.TwTrendFragmentUiState(
        items = listOf(
            FakeTrend("トレンド1", 25),
            FakeTrend("トレンド2", 12345),
            FakeTrend("トレンド3", -1),
        ),
        placeSpinnerItems = listOf(
            TwTrendFragmentViewModel.PlaceSpinnerItem("日本", 23424856),
            TwTrendFragmentViewModel.PlaceSpinnerItem("アメリカ", 23424977),
        )
    ))

    TwTrendFragmentScreen(
        viewModel = viewModel
    )
}

/**
 * The screen and its rows read Theme.currentTheme and FontSize as globals, so this must run before
 * any preview composes.
 */
private fun preparePreviewConfig() {
    // A fresh ThemeImpl is installed first, and only the text and background colours that the
    // previews draw with are then set on it.
    Theme.currentTheme = ThemeImpl()
    Theme.currentTheme.bodyTextColor.value = 0xFF444444.toInt()
    Theme.currentTheme.dateTextColor.value = 0xFF888888.toInt()
    Theme.currentTheme.bgColor.value = 0xFFFFFFFF.toInt()
    FontSize.load(100)
}
