/*
 * Builds a read-only dialog that describes the movie being played: its URL, its duration, each
 * available track format when there are two or more, and the format and segment time ranges of the
 * currently loaded media. All text goes into one SpannableStringBuilder in the order shown, with
 * value parts chained to bold(). That builder becomes the dialog message. The caller supplies
 * every input and nothing is kept between calls.
 */
package com.fennoria.movieplayer

import android.net.Uri
import android.text.SpannableStringBuilder

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Format

import com.fennoria.common.R
import com.fennoria.shared_core.util.appendWith

import java.util.Locale

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.toCommaSeparatedString

class ShowMoviePropertyPresenter(private val activity: AppCompatActivity) {
    fun showMovieProperty(
        mAvailableFormats: List<Format>,
        mCurrentPlayingMediaLoadDataMap: MutableMap<Long, MoviePlayerActivity.MediaLoadDataWithUri>,
        uri: Uri?,
        url: String?,
        mMediaDurationMsec: Long?
    ) {
        // ファイル情報ダイアログを表示する
        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle("Movie Property")
        MyLog.dd("URL[" + (uri ?: "") + "]")

        val appends = SpannableStringBuilder()

        // URL
        appends.appendWith("URL: ")
        // A null url prints as the literal text "null" because toString() is called on the
        // nullable String.
        appends.appendWith(url.toString())
        appends.appendLine()

        // duration
        mMediaDurationMsec?.let {
            appends.appendWith("Duration: ")
            // Locale.US keeps the decimal separator a period on every device locale; e.g. 95300 ms
            // gives 95300 / 1000f = 95.3, shown as "95.3 sec".
            val sec = String.format(Locale.US, "%.1f", mMediaDurationMsec / 1000f)
            appends.appendWith("$sec sec\n").bold()
        }

        // 現在利用可能なトラック情報
        fun appendFormat(sb: SpannableStringBuilder, format: Format, mediaDurationMsec: Long?) {
            if (format.sampleMimeType != null) {
                sb.appendWith("MimeType: ")
                sb.appendWith("${format.sampleMimeType}\n").bold()
            }
            sb.appendWith("bitrate: ")
            // Format.bitrate is in bits per second, and the integer division truncates; e.g.
            // 2,500,000 becomes "2,500 kbps".
            sb.appendWith("${(format.bitrate / 1000).toCommaSeparatedString} kbps\n").bold()
            sb.appendWith("resolution: ")
            sb.appendWith("${format.width}x${format.height}\n").bold()
            if (mediaDurationMsec != null) {
                // This estimates the size from bitrate × seconds ÷ 8 bytes in float arithmetic;
                // e.g. 2,000,000 bps for 60000 ms gives 15,000,000 bytes, and /1024 with toLong()
                // shows 14,648 KB.
                val sizeInBytes = format.bitrate * (mediaDurationMsec / 1000f) / 8
                sb.appendWith("size: ")
                sb.appendWith("${(sizeInBytes / 1024).toLong().toCommaSeparatedString} KB\n").bold()
            }
        }

        // A single available format is not listed as a track; only two or more produce numbered
        // sections.
        if (mAvailableFormats.size >= 2) {
            mAvailableFormats.forEachIndexed { index, format ->
                val trackNo = index + 1 // 1 origin, track #1, #2,...
                appends.appendLine()
                appends.appendWith("----- Track #$trackNo -----\n").bold()

                appendFormat(appends, format, mMediaDurationMsec)
            }
        }

        // 現在の再生データ
        if (mCurrentPlayingMediaLoadDataMap.isNotEmpty()) {
            appends.appendLine()
            appends.appendWith("----- Playing Track -----\n").bold()
            // The first value in the map's iteration order is used for the playing format; if its
            // trackFormat is null, the section shows only its heading.
            mCurrentPlayingMediaLoadDataMap.values.first().mediaLoadData.trackFormat?.let {
                appendFormat(appends, it, mMediaDurationMsec)
            }

            appends.appendLine()
            appends.appendWith("----- Segments -----\n").bold()
            // Entries are sorted by their Long key so that segments always list in ascending key
            // order, whatever the map's own ordering.
            mCurrentPlayingMediaLoadDataMap
                .toList()
                .sortedBy { (index, _) -> index }
                .forEach {
                    val uriWithMediaLoadData = it.second
                    val mediaLoadData = uriWithMediaLoadData.mediaLoadData
                    // A null lastPathSegment is rendered as "null" by the string template.
                    appends.append("${uriWithMediaLoadData.uri.lastPathSegment} : ")
                    appends.appendWith(
                        mediaLoadData.mediaStartTimeMs.toCommaSeparatedString
                            + " - "
                            + mediaLoadData.mediaEndTimeMs.toCommaSeparatedString + "ms"
                    )
                    appends.appendLine()
                }
        }

        builder.setMessage(appends)
        builder.setPositiveButton(R.string.common_ok, null)
        builder.show()
    }
}
