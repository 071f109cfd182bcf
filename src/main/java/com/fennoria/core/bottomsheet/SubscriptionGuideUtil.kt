/*
 * Appends the subscription privilege items shown by the bottom sheet to a caller's
 * SpannableStringBuilder. Each item has the same shape: a title line, a detail line tinted with
 * subColor at 0.8 relative size, and a newline. Most items are followed by a short spacer.
 * appendSubsPrivileges1 picks items from the application's free and premium flags and from the
 * edition type. appendSubsPrivileges2 adds the items that the sheet shows only for full editions.
 * The caller decides the order and whether each one runs.
 */
package com.fennoria.core.bottomsheet

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.domain.EditionType
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.util.appendWith

object SubscriptionGuideUtil {
    /**
     * Evaluated once, when the object is first used, so a later theme change does not change this
     * colour.
     */
    val subColor = if (Theme.currentTheme.isLightTheme) {
        TPColor.COLOR_GRAY
    } else {
        TPColor.COLOR_GRAY2
    }

    /**
     * A newline at 0.3 relative size, smaller than the 0.8 detail lines, separates items with a
     * thin gap.
     */
    fun appendSpacer(ssb: SpannableStringBuilder) {
        ssb.appendWith("\n").relativeSize(0.3f)
    }

    fun appendSubsPrivileges1(
        context: Context,
        ssb: SpannableStringBuilder,
        editionType: EditionType,
    ) {
        // These checks are separate ifs rather than else-if, so several sections can be appended
        // when more than one flag holds. The cast throws if the application class does not
        // implement AppBaseInterface.
        if ((context.applicationContext as AppBaseInterface).isFreeEdition()) {
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_top_ads_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)

            ssb.appendWith(context.getString(R.string.subs_guide_item_free_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_free_more_accounts_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }
        if ((context.applicationContext as AppBaseInterface).isPremiumEdition()) {
            ssb.appendWith(context.getString(R.string.subs_guide_item_premium_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_premium_more_accounts_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }
        // Reuses the no-ads title from the free section, but pairs it with the bottom-ads message
        // instead of the top-ads one.
        if (editionType.isぞーぺん) {
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_bottom_ads_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)

            ssb.appendWith(context.getString(R.string.subs_guide_item_tortafen_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_tortafen_more_accounts_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }
        // Same layout as the section above, using the research account-count strings.
        if (editionType.isついぺんリサーチ) {
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_bottom_ads_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)

            ssb.appendWith(context.getString(R.string.subs_guide_item_research_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_research_more_accounts_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }
    }

    /**
     * Starts directly with the likes-order item because the caller has already added a spacer, as
     * prepareUI does after the cloud translation item.
     */
    fun appendSubsPrivileges2(context: Context, ssb: SpannableStringBuilder) {
        ssb.appendWith(context.getString(R.string.subs_guide_item_liked_order_likes))
        ssb.append("\n")
        ssb.appendWith(context.getString(R.string.subs_guide_item_liked_order_likes_message))
            .foregroundColor(subColor)
            .relativeSize(0.8f)
        ssb.append("\n")
        // Only this branch adds a spacer, and it places it before its item rather than after. The
        // output therefore ends with a newline and no trailing spacer.
        if ((context.applicationContext as AppBaseInterface).isFreeEdition()) {
            appendSpacer(ssb)
            ssb.appendWith(context.getString(R.string.subs_guide_item_view_quoted_tweets))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_view_quoted_tweets_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
        }
    }
}
