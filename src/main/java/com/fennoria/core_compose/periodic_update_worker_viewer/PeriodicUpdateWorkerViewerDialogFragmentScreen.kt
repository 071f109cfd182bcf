/*
 * Shows the progress of automatic updates: a header row with the launcher icon and the auto-update
 * title, a scrollable body with the text from the view model's autoUpdateMessage, and a close
 * button in the bottom right. The body scrolls to its end each time a new message arrives. When
 * the message is null or empty, a "preparing" string is shown instead. Theme.currentTheme and the
 * FontSize scale are read during composition, so they must be set before the screen is shown. The
 * preview sets them through preparePreviewConfig.
 */
package com.fennoria.core_compose.periodic_update_worker_viewer

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.theme.ThemeImpl

/**
 * 自動更新の進捗メッセージ表示画面
 */
@Composable
fun PeriodicUpdateWorkerViewerDialogFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: PeriodicUpdateWorkerViewerDialogFragmentViewModel,
) {
    // Every font size below is multiplied by this scale, so the 16.sp header becomes 16.sp *
    // scale.
    val scale = FontSize.getComposeFontScale()
    val t = Theme.currentTheme
    Column(modifier = modifier.padding(4.dp)) {
        val title = stringResource(id = R.string.config_notification_category_auto_updates)
        Row(
            modifier = modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val icon = if (LocalInspectionMode.current) {
                painterResource(id = com.fennoria.shared_core.R.drawable.ic_launcher)
            } else {
                painterResource(id = com.fennoria.shared_core.R.drawable.ic_launcher)
            }
            // The title string also serves as the image's content description for accessibility.
            Image(
                painter = icon,
                contentDescription = title,
                modifier = Modifier
                    .size(36.dp)
                    .padding(end = 4.dp)
            )
            Text(
                text = buildAnnotatedString { append(title) },
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Start,
                style = TextStyle(color = Color(t.bodyTextColor.value), fontSize = 16.sp * scale),
            )
        }

        val logState = rememberScrollState()
        // Starts as null until the flow delivers a value. Each new message from updateMessage
        // recomposes this text.
        val message by viewModel.autoUpdateMessage.collectAsState(null)
        // メッセージが更新されたら末尾までスクロールする
        LaunchedEffect(message) {
            // Keyed on message, so the effect restarts per new message and animates to the current
            // scroll bottom, keeping the latest log line visible.
            logState.animateScrollTo(logState.maxValue)
        }
        // weight(1f) gives this text all the height left between the header and the button row.
        // verticalScroll(logState) lets long output scroll inside that space.
        Text(
            text = message?.takeIf { it.isNotEmpty() }
                ?: AnnotatedString(stringResource(id = R.string.periodic_update_worker_preparing)),
            modifier = Modifier.fillMaxWidth().padding(8.dp).weight(1f).verticalScroll(logState),
            style = TextStyle(color = Color(t.bodyTextColor.value), fontSize = 17.sp * scale),
        )
        Row(
            modifier = modifier.fillMaxWidth().height(48.dp).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted spacer takes the free width and pushes the close button to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))
            // The dialog is not closed here: the click only asks the view model to emit on
            // dismissEvent, and whoever collects that flow handles the dismissal.
            Button(
                onClick = { viewModel.close() },
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.surface),
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Close",
                )
            }
        }
    }
}

@Preview
@Composable
fun ScreenPreview() {
    // Must run before the screen is composed, because the screen reads the global theme and font
    // scale at composition time.
    preparePreviewConfig()
    PeriodicUpdateWorkerViewerDialogFragmentScreen(
        viewModel = PeriodicUpdateWorkerViewerDialogFragmentViewModel()
    )
}

/**
 * Fills the global Theme and FontSize with fixed values so the preview renders without the app's
 * normal setup.
 */
private fun preparePreviewConfig() {
    // Theme
    Theme.currentTheme = ThemeImpl()
    Theme.currentTheme.bodyTextColor.value = -12303292
    Theme.currentTheme.dateTextColor.value = -7829368
    FontSize.load(100)
}
