/*
 * A settings screen built in code. The activity adds one ConfigFragment and passes its intent's
 * extras as the fragment's arguments. The fragment lays out switches and tappable rows in a
 * scrolling column. Each control writes its choice twice: into the in-memory TPConfig entry and
 * into the app's preferences under that entry's key, so the change takes effect now and is also
 * stored. The CONFIG_MODE argument decides whether the default-visibility row appears.
 */
package com.fennoria.config_impl.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fennoria.R
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkUtil

/** The settings screen, on the page that its intent's CONFIG_MODE names (ActivityProvider.createConfigActivityIntent). */
class ConfigActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            // The extras become the fragment's arguments, which is where CONFIG_MODE is read.
            supportFragmentManager.beginTransaction().add(android.R.id.content, ConfigFragment().apply { arguments = intent.extras }).commit()
        }
    }
}

/** The translation settings, each kept in TPConfig (which the timeline reads) and in the app's preferences; the accounts' default visibility. */
class ConfigFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        // 16 dp converted to pixels, used for the column's padding and for each row's vertical
        // padding.
        val pad = TkUtil.dipToPixel(c, 16)
        val list = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        list.addView(TextView(c).apply {
            setText(R.string.config_translation_settings_category)
            textSize = 20f
        })
        // Each pair ties a Boolean config entry to its label, so adding a pair adds a switch.
        for ((config, textId) in listOf(
            TPConfig.useCloudTranslation to R.string.config_use_cloud_translation,
            TPConfig.useMLKitTranslationAfterCloudTranslation to R.string.config_use_mlkit_translation_after_cloud_translation,
            TPConfig.useCloudTranslationTrial to R.string.config_use_cloud_translation_trial,
        )) {
            list.addView(Switch(c).apply {
                setText(textId)
                isChecked = config.value
                setPadding(0, pad, 0, pad)
                // The listener is set after isChecked, so filling in the current value does not
                // write it back.
                setOnCheckedChangeListener { _, checked ->
                    config.value = checked
                    PrefUtil.getSharedPreferences().edit { putBoolean(config.key, checked) }
                }
            })
        }
        list.addView(TextView(c).apply {
            // The dialog reads provider.value each time it opens, so the mark follows the latest
            // choice.
            val provider = TPConfig.cloudTranslationProviderType
            text = getString(R.string.config_cloud_translation_provider, provider.value)
            setPadding(0, pad, 0, pad)
            setOnClickListener {
                // The services, the chosen one marked
                val builder = createIconAlertDialogBuilderFromIconProvider(c)
                for (type in CloudTranslationProviderType.entries) {
                    // The stored value is the enum's name, and the entry whose name equals it is
                    // the one marked.
                    builder.addTapExItem(type.name, type.name == provider.value, TPIcons.translate) {
                        provider.value = type.name
                        PrefUtil.getSharedPreferences().edit { putString(provider.key, type.name) }
                        // The row's text is set again here because it was formatted only once,
                        // when the row was made.
                        text = getString(R.string.config_cloud_translation_provider, type.name)
                    }
                }
                builder.show()
            }
        })
        // The whole settings (no page named) also hold the Mastodon and Misskey accounts' default visibility
        if (arguments?.getString("CONFIG_MODE") == null) {
            list.addView(TextView(c).apply {
                setText(R.string.config_initial_visibility)
                setPadding(0, pad, 0, pad)
                setOnClickListener { ShowFediverseInitialVisibilitySettingsDialogPresenter(this@ConfigFragment).showDialog() }
            })
        }
        // The column sits in a ScrollView so that it scrolls when it is taller than the screen.
        return ScrollView(c).apply { addView(list) }
    }
}
