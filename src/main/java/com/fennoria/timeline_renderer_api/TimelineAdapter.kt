/*
 * Renders ListData rows as two view types. Post rows are inflated from list_row_status and filled
 * through Post.of, which maps Twitter, Mastodon and Misskey rows to one shape. Every other row is
 * a plain centred TextView. The adapter keeps the RecyclerView it is attached to; both the spacer
 * height and getVisibleIndexes read it. Listeners get bindingAdapterPosition at tap time rather
 * than the bound position, and translations are asked for by row id on each bind.
 */
package com.fennoria.timeline_renderer_api

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.fennoria.R
import android.text.Html
import com.fennoria.core_fediverse.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMkyNote
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMstStatus
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntities
import com.fennoria.shared_api.MediaUrlDispatcher
import com.fennoria.shared_api.RenderMediaEntity
import jp.quasatro.util.MyLogger
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/**
 * Shows a timeline's rows: a post of a service (name, @screen name, date, text, its translation, media), a pager or
 * button, a blank. A tap and a long tap on a row, and a tap on a post's media item (its row, its index), go to the listeners.
 */
class TimelineAdapter(
    private val rows: List<ListData>,
    private val onClick: (Int) -> Unit,
    private val onLongClick: (Int) -> Unit = {},
    private val onMediaClick: (Int, Int) -> Unit = { _, _ -> },
    private val translatedText: (String) -> String? = { null },
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Set in onAttachedToRecyclerView and null before it; while null, a spacer gets zero height
    // and getVisibleIndexes returns an empty list.
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun getItemCount() = rows.size

    // The bind step picks its branch by the row's class, and its else branch casts the view to
    // TextView, so isPost must hold for exactly the three post classes.
    override fun getItemViewType(position: Int) = if (rows[position].isPost) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == 0) {
            LayoutInflater.from(parent.context).inflate(R.layout.list_row_status, parent, false)
        } else {
            // The padding values are raw pixels, not dp.
            TextView(parent.context).apply { setPadding(32, 40, 32, 40); textAlignment = View.TEXT_ALIGNMENT_CENTER }
        }
        // The holder keeps no view references; views are looked up by id on each bind.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder.itemView
        val theme = Theme.currentTheme
        // Listeners are set again on every bind because holders are reused across rows.
        v.setOnClickListener { onClick(holder.bindingAdapterPosition) }
        // A long tap is always consumed, since the handler returns true.
        v.setOnLongClickListener { onLongClick(holder.bindingAdapterPosition).let { true } }
        when (val row = rows[position]) {
            is StatusListData, is MstStatusListData, is MkyNoteListData -> {
                val s = Post.of(row)
                v.requireViewById<TextView>(R.id.name_line_text).apply { text = s.nameLine; setTextColor(theme.bodyTextColor.value) }
                // Formats with the default locale's SHORT date and time styles.
                v.requireViewById<TextView>(R.id.date_text).apply { text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(s.createdAt); setTextColor(theme.dateTextColor.value) }
                v.requireViewById<TextView>(R.id.body_text).apply { text = s.text; setTextColor(theme.bodyTextColor.value) }
                // A null from translatedText hides the translation line.
                val translated = translatedText(row.id)
                v.requireViewById<TextView>(R.id.translated_text).apply {
                    visibility = if (translated == null) View.GONE else View.VISIBLE
                    text = translated
                    setTextColor(theme.dateTextColor.value)
                }
                v.requireViewById<LinearLayout>(R.id.media_area).apply {
                    visibility = if (s.media.isEmpty()) View.GONE else View.VISIBLE
                    // A recycled holder still holds the previous post's images, so they are
                    // removed first.
                    removeAllViews()
                    // Each image has width 0 and weight 1, so the items share the width equally;
                    // three items each get a third, minus a 4 px end margin.
                    s.media.forEachIndexed { i, media ->
                        addView(ImageView(context).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            // For example, the second photo is described as "photo 2".
                            contentDescription = media.type.value + " " + (i + 1)
                            // The item index is fixed at bind time, while the row position is read
                            // at tap time.
                            setOnClickListener { onMediaClick(holder.bindingAdapterPosition, i) }
                            load(media.url)
                        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { marginEnd = 4 })
                    }
                }
            }
            else -> (v as TextView).apply {
                setTextColor(theme.bodyTextColor.value)
                // Order matters: a spacer is blank, and a row that is loading shows the loading
                // text whatever its type.
                text = when {
                    row is DummySpacerListData -> ""
                    row.pagerLoading -> v.context.getString(R.string.timeline_loading)
                    row.type == ListData.Type.ONE_STATUS_LOADER -> v.context.getString(R.string.timeline_read_reply_to)
                    row.type == ListData.Type.FUNCTION_BUTTON -> v.context.getString(R.string.timeline_open_official_app)
                    else -> v.context.getString(R.string.timeline_read_more)
                }
                // The spacer's height is the list height times ratio, e.g. 1600 px × 0.5 = 800 px.
                // Other rows reset it to 0 because views are reused.
                minHeight = if (row is DummySpacerListData) ((recyclerView?.height ?: 0) * row.ratio).toInt() else 0
            }
        }
    }

    /** The positions of the rows on screen. */
    fun getVisibleIndexes(): List<Int> {
        // Returns an empty list when the adapter is not attached or the layout manager is not a
        // LinearLayoutManager.
        val lm = recyclerView?.layoutManager as? LinearLayoutManager ?: return emptyList()
        // Both finders return -1 when nothing is shown; the range -1..-1 is then filtered down to
        // an empty list.
        return (lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()).filter { it >= 0 }
    }

    /** The first row of the list: it has no header rows. */
    fun findFirstRealVisibleItemPosition() = 0
}

/** What a post's row shows, whichever service it is of: its user's name line, its date, text and media items. */
private class Post(val nameLine: String, val createdAt: Date, val text: CharSequence, val media: List<RenderMediaEntity>) {
    companion object {
        /**
         * One dispatcher is shared by every adapter.
         */
        private val dispatcher = MediaUrlDispatcher(MyLogger("[TimelineAdapter]: "))

        /**
         * Mastodon and Misskey dates are parsed from ISO-8601 strings. Mastodon HTML is converted
         * and trimmed, and Misskey's null text becomes "". Any other row is cast to
         * StatusListData.
         */
        fun of(row: ListData) = when (row) {
            is MstStatusListData -> row.status.let { s ->
                Post(
                    "${s.account?.displayName} @${s.account?.acct}", Date.from(Instant.parse(s.createdAt)),
                    Html.fromHtml(s.content, Html.FROM_HTML_MODE_COMPACT).trim(), dispatcher.getRenderMediaEntitiesFromMstStatus(s),
                )
            }
            is MkyNoteListData -> row.note.let { n ->
                Post("${n.user?.name ?: n.user?.username} @${n.user?.username}", Date.from(Instant.parse(n.createdAt)), n.text.orEmpty(), dispatcher.getRenderMediaEntitiesFromMkyNote(n))
            }
            else -> (row as StatusListData).status.let { s -> Post("${s.user.name} @${s.user.screenName}", s.createdAt, s.text, dispatcher.getRenderMediaEntities(s)) }
        }
    }
}
