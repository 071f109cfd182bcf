/*
 * Posts one body and its media from several accounts at once. onCreate reads the extras, asks
 * PublishHelper for the accounts that can post, and shows one checkbox per account. The button
 * posts from each checked account in turn, shows how many posts returned null, and then closes the
 * activity.
 */
package com.fennoria.publish_cross

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fennoria.R
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Theme
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.android.ext.android.inject
import com.tortafen.cmp.PublishDependencies
import com.tortafen.cmp.PublishHelper

/**
 * Cross-post: the body and media of the post screen (extras BODY, SHARE_CONTENT_URIS_JSON,
 * HANDOVER_MEDIAS_JSON) go to each account checked, the one of ACCOUNT_ID_WIN checked at first.
 */
class CrossPostActivity : ComponentActivity() {
    private val accounts: AccountRepository by inject()
    private val logger = MyLogger("[CrossPost]: ")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val from = intent.getStringExtra("ACCOUNT_ID_WIN")?.let { Json.decodeFromString<AccountIdWIN>(it) }
        val body = intent.getStringExtra("BODY").orEmpty()
        // Both extras are JSON arrays of strings and either may be missing; the share URIs come
        // before the handed-over media in the result.
        val media = listOfNotNull(intent.getStringExtra("SHARE_CONTENT_URIS_JSON"), intent.getStringExtra("HANDOVER_MEDIAS_JSON"))
            .flatMap { Json.decodeFromString<List<String>>(it) }
        val helper = PublishHelper(this, logger, PublishDependencies(accounts))
        val targets = helper.postableAccounts()
        logger.dd("from[$from], accounts[${targets.size}], media[${media.size}]")
        setContent {
            // There is one flag per target, in the same order as targets, so checked[i] belongs to
            // targets[i]. A box starts checked only when its account's accountIdWIN equals from,
            // and remember keeps the choices across recompositions.
            val checked = remember { mutableStateListOf(*targets.map { it.accountIdWIN == from }.toTypedArray()) }
            val scope = rememberCoroutineScope()
            val color = Color(Theme.currentTheme.bodyTextColor.value)
            Column(Modifier.fillMaxSize().background(Color(Theme.currentTheme.bgColor.value)).systemBarsPadding().padding(16.dp)) {
                Text(stringResource(R.string.cross_post_title), color = color)
                targets.forEachIndexed { i, a ->
                    Row(Modifier.toggleable(checked[i]) { checked[i] = it }) {
                        Checkbox(checked[i], null)
                        Text("@" + a.screenName.value, Modifier.padding(top = 12.dp), color = color)
                    }
                }
                Text(body, color = color)
                Button({
                    scope.launch {
                        // Posts run one after another in this coroutine, and an account counts
                        // when helper.post returns null; for example, three checked accounts with
                        // one non-null result give 2.
                        val posted = targets.filterIndexed { i, _ -> checked[i] }.count { helper.post(it, body, media) == null }
                        android.widget.Toast.makeText(this@CrossPostActivity, getString(R.string.cross_post_done, posted), android.widget.Toast.LENGTH_LONG).show()
                        // The activity closes after the toast whatever the count, including zero
                        // when no box was checked.
                        finish()
                    }
                }) { Text(stringResource(R.string.publish_post)) }
            }
        }
    }
}
