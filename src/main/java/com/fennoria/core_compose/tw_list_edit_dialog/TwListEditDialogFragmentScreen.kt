/*
 * Renders a Compose dialog for creating or editing a list. The screen is bound to a
 * TwListEditDialogFragmentViewModel. Whether mEditListId is null picks the title and icon. The
 * name field, description field and public checkbox each read a view model value through
 * collectAsState and write edits straight back, so the view model holds all form state. Cancel
 * calls dismiss(null) and OK calls createOrEdit. The preview sets the global Theme and FontSize
 * first, because the screen reads FontSize when it composes.
 */
package com.fennoria.core_compose.tw_list_edit_dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.delay

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R
import com.fennoria.shared_core.theme.ThemeImpl

@Preview
@Composable
fun ScreenPreview() {
    // This must run before the screen composes, since text sizes use
    // FontSize.getComposeFontScale() and the theme is global.
    preparePreviewConfig()
    val viewModel = TwListEditDialogFragmentViewModel()
    viewModel.mTabAccountIdWIN = AccountIdWIN.of("aaa", "fedibird.com")
    // A null list id selects create mode, so the preview shows the create title.
    viewModel.mEditListId = null
    TwListEditDialogFragmentScreen(
        viewModel = viewModel
    )
}

@Suppress("LocalVariableName")
private fun preparePreviewConfig() {
    // A fresh ThemeImpl is installed before its colors are set. The hex literals exceed Int range,
    // so they are Long, and toInt() keeps the ARGB bit pattern.
    Theme.currentTheme = ThemeImpl()
    Theme.currentTheme.bodyTextColor.value = 0xffcccccc.toInt()
    Theme.currentTheme.dateTextColor.value = 0xffaaaaaa.toInt()

    FontSize.load(100)
}

@Composable
@Suppress(
    "ModifierParameterPosition", "LongMethod", "ReturnCount", "LocalVariableName")
fun TwListEditDialogFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: TwListEditDialogFragmentViewModel
) {
    // Collecting redrawCount, starting from 0, makes every new emission recompose the screen. The
    // println logs each recomposition with the current count.
    val redrawCount = viewModel.redrawCount.collectAsState(0).value
    println("TwListEditDialogFragmentScreen: $redrawCount")

    LaunchedEffect(redrawCount) {
    }

    // Text sizes are multiplied by this scale. For example, a scale of 1.5 turns 14.sp into 21.sp.
    val fontScale = FontSize.getComposeFontScale()

    Column(
        modifier = modifier.padding(4.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // This is recomputed on each recomposition and drives both the title string and the icon
        // choice.
        val isCreateMode = viewModel.mEditListId == null
        val titleText =
            if (isCreateMode)
                stringResource(id = R.string.title_activity_list_create)
            else
                stringResource(id = R.string.title_activity_list_edit)
        Row(modifier = modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(
                // the preview shows the launcher icon
                painter = if (LocalInspectionMode.current)
                    painterResource(id = com.fennoria.shared_core.R.drawable.ic_launcher)
                else {
                    val listIcon = if (isCreateMode)
                        TPIcons.createList
                    else
                        TPIcons.editList
                    // The icon drawable is converted to a Bitmap and then an ImageBitmap on every
                    // recomposition.
                    BitmapPainter(
                        listIcon.toDrawable(LocalContext.current).toBitmap().asImageBitmap()
                    )
                },
                contentDescription = titleText,
                modifier = Modifier
                    .size(36.dp)
                    .padding(end = 4.dp)
            )
            Text(
                text = buildAnnotatedString { append(titleText) },
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontSize = 14.sp * fontScale,
                ),
            )
        }

        // remember keeps the same FocusRequester across recompositions, so the effect below
        // targets the one attached to the name field.
        val focusRequester = remember { FocusRequester() }
        // Keyed on Unit, this runs once when the screen enters composition. It waits 300 ms and
        // then moves focus to the name field.
        LaunchedEffect(Unit) {
            delay(300)
            focusRequester.requestFocus()
        }
        // Each keystroke is written to listTitle and shown only after the view model value flows
        // back, so the view model is the field's source of truth.
        TextField(
            value = (viewModel.listTitle.collectAsState("").value) as String,
            onValueChange = {
                viewModel.listTitle.value = it
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .focusRequester(focusRequester),
            label = { Text(text = "Name") },
            singleLine = true,
        )

        // orEmpty turns a null description into an empty field. weight(1f) lets this field take
        // the Column's remaining height.
        TextField(
            value = viewModel.listDescription.collectAsState("").value.orEmpty(),
            onValueChange = {
                viewModel.listDescription.value = it
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .weight(weight = 1f),
            label = { Text(text = "Description") },
        )

        Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both the checkbox and its label toggle the same isPublicList value.
            val checked = viewModel.isPublicList.collectAsState(false).value as Boolean
            Checkbox(
                checked = checked,
                onCheckedChange = { viewModel.isPublicList.value = it },
            )
            Text(
                text = stringResource(R.string.create_clip_public),
                style = TextStyle(
                    fontSize = 12.sp * fontScale,
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .clickable {
                        // This reads the view model's current value rather than the captured
                        // checked, so each tap flips the latest state.
                        viewModel.isPublicList.value = !viewModel.isPublicList.value
                    }
                    .padding(4.dp),
            )
        }

        Row(
            modifier = modifier.fillMaxWidth().height(48.dp).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel passes null to dismiss, and the form values are left untouched.
            TextButton(
                onClick = { viewModel.dismiss(null) },
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.secondary),
            ) {
                Text(
                    text = stringResource(R.string.cancel),
                )
            }
            // The Spacer and the OK button both have weight 1f, so they split the width Cancel
            // leaves unused equally.
            Spacer(modifier = Modifier.weight(1f))
            // OK hands all work to createOrEdit, and the screen itself does no checks on the
            // entered name.
            TextButton(
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.primary),
                modifier = Modifier.weight(1f),
                onClick = { viewModel.createOrEdit() },
            ) {
                Text(
                    text = "OK",
                )
            }
        }
    }
}
