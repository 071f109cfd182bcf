/*
 * Builds a compose-screen Intent for the service type of the fragment's tab and starts it, either
 * from the fragment or through a result launcher. Each public method goes through
 * createComposeActivityIntent, so each throws for Taittsuu and Bluesky tabs.
 */
package com.fennoria.pf_timeline.usecase

import android.content.Intent
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_api.ActivityProvider
import androidx.activity.result.ActivityResultLauncher
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class ComposeTweetOrTootUseCase(
    private val f: PagerFragmentImpl
) : KoinComponent {

    /**
     * Resolved from Koin on first use, not at construction.
     */
    val activityProvider: ActivityProvider by lazy {
        get<ActivityProvider>()
    }

    private fun createComposeActivityIntent(): Intent {
        return when (f.pagerFragmentViewModel.tabServiceType) {
            ServiceType.Twitter -> {
                // Twitter takes tabAccountId; Misskey and Mastodon take tabAccountIdWIN.
                activityProvider.createTweetComposeActivityIntent(f.activity, f.tabAccountId)
            }
            ServiceType.Misskey -> {
                activityProvider.createNoteComposeActivityIntent(f.activity, f.tabAccountIdWIN)
            }
            ServiceType.Mastodon -> {
                activityProvider.createTootComposeActivityIntent(f.activity, f.tabAccountIdWIN)
            }
            ServiceType.Taittsuu -> {
                // error throws IllegalStateException, so nothing is started.
                error("Taittsuu is not supported")
            }
            ServiceType.Bluesky -> {
                error("Bluesky is not supported")
            }
        }
    }

    fun composeTweetOrToot() {
        val intent = createComposeActivityIntent()
        f.startActivity(intent)
    }

    fun replyTweet(screenName: ScreenName, launcher: ActivityResultLauncher<Intent>) {
        val intent = createComposeActivityIntent()
        // A space follows the mention, e.g. screen name alice gives the body "@alice ".
        intent.putExtra("BODY", "@$screenName ")
        launcher.launch(intent)
        // Cancel runs right after the launch is requested, not after a result comes back.
        f.doCancelTask()
    }

    fun composeTweetOrToot(body: String) {
        val intent = createComposeActivityIntent()
        intent.putExtra("BODY", body)
        // Unlike the other entry points, this one also passes a cursor range of 0 to 0.
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        f.startActivity(intent)
    }
}
