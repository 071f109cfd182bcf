/*
 * Renders the post screen from values held by the CmpPublishActivity it is given, and keeps the
 * edited text, chosen account and last error in remembered state that survives recomposition. Post
 * runs the activity's publish helper in a coroutine and closes the screen only when no error comes
 * back. Cross-post and Add image hand control back to the activity.
 */
package com.tortafen.cmp

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fennoria.R
import com.fennoria.auth_api.Account
import com.fennoria.domain.Theme
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The post screen: the text and media it was given, the account to post from (the one the
 * intent named, else the first), Post, Cross-post and Add image.
 */
@Composable
fun PublishScreen(activity: CmpPublishActivity) {
    val theme = Theme.currentTheme
    @Suppress("UNCHECKED_CAST")
    val accounts = (activity.publishTargets.value as Map<*, List<Account>>).values.flatten()
    val named = activity.accountId ?: activity.publishRequest?.accountIdWIN
    // The first text found wins: shared text, then the body, then the request's text, else empty.
    var text by remember { mutableStateOf(activity.sharedText ?: activity.body ?: activity.publishRequest?.text ?: "") }
    // An unnamed or unknown account gives -1, raised to 0, so the first account is chosen; an
    // empty list also gives 0, which getOrNull turns into no account.
    var selected by remember { mutableStateOf(accounts.indexOfFirst { it.accountIdWIN == named }.coerceAtLeast(0)) }
    var error by remember { mutableStateOf(activity.publishRequest?.errorMessage) }
    // Reading mediaChanges, though its value is dropped, makes this count recompute whenever the
    // activity bumps it after media changes.
    val mediaCount = activity.mediaChanges.intValue.let { activity.sharedImageUris.size + if (activity.sharedVideoUri != null) 1 else 0 }
    // Images come first, then the video if there is one.
    val media = activity.sharedImageUris.map { it as String } + listOfNotNull(activity.sharedVideoUri)
    val scope = rememberCoroutineScope()
    val color = Color(theme.bodyTextColor.value)
    Column(Modifier.fillMaxSize().background(Color(theme.bgColor.value)).systemBarsPadding().padding(16.dp)) {
        TextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = { Text(stringResource(R.string.publish_hint)) })
        Text(stringResource(R.string.publish_media, mediaCount), color = color)
        error?.let { Text(it, color = Color.Red) }
        val account = accounts.getOrNull(selected)
        if (account == null) {
            Text(stringResource(R.string.publish_no_account), color = color)
        } else {
            // Each tap steps round the accounts, e.g. with 3 accounts index 2 goes back to 0.
            TextButton({ selected = (selected + 1) % accounts.size }) { Text(stringResource(R.string.publish_from, account.screenName.value)) }
        }
        Row {
            Button({
                when {
                    account != null -> scope.launch {
                        // A null result means the post went out; otherwise the message stays on
                        // screen and the activity stays open.
                        error = activity.publishHelper.post(account, text, media)
                        toastPosted(activity, error)
                        if (error == null) activity.finish()
                    }
                    // With no account, only the legacy alias mode with a service type posts,
                    // through an external app; in any other case the button does nothing.
                    activity.publishMode == PublishMode.LegacyAlias && activity.serviceType != null ->
                        activity.startExternalPublishAndFinish(activity.serviceType, activity.accountId, text)
                }
            }) { Text(stringResource(R.string.publish_post)) }
            TextButton({
                // The media list goes as a JSON array, and the account id as null when none is
                // chosen.
                activity.startCrossPostAndFinish(account?.accountIdWIN?.toString(), text, Json.encodeToString(media), null)
            }) { Text(stringResource(R.string.publish_cross_post)) }
            TextButton({
                activity.activityResultLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
            }) { Text(stringResource(R.string.publish_add_image)) }
        }
    }
}
