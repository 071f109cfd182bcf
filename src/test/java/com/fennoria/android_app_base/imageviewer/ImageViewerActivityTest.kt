/*
 * Drives ImageViewerActivity through the test Host. Each test builds the viewer's PARAM_JSON or a
 * data Uri, starts the activity and lets the main looper settle. It then checks the shown texts,
 * the toasts, the foreground activity and which media files the host's server handed out. Media
 * names carry a per-test prefix, so served() sees only this test's downloads even though the
 * server and image cache outlive a test. The pager helper walks from views into Compose semantics
 * to find a node that can page right, which the recreation test needs to turn a page before saving
 * state.
 */
package com.fennoria.android_app_base.imageviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.fennoria.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ImageViewerActivityTest {
    private val host = Host()

    /** Media names of this test alone: the server and the image cache outlive a test. */
    private val prefix = "t${System.nanoTime()}-"
    /**
     * Builds the media URL for image n, so url(2) ends in the prefix followed by 2.png; served()
     * strips that prefix again, so asserts compare plain names such as 2.png.
     */
    private fun url(n: Int) = host.server.mediaUrl("$prefix$n.png")
    private fun served() = host.server.servedMedia().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }

    /**
     * Lists count URLs numbered from 1 plus the given selectedIndex; more is spliced in before the
     * closing brace, so it must start with a comma. For json(3, 1) the URLs are 1.png to 3.png,
     * and index 1 selects 2.png.
     */
    private fun json(count: Int, index: Int, more: String = "") =
        """{"urls":[${(1..count).joinToString(",") { "\"${url(it)}\"" }}],"browseUrl":"","selectedIndex":$index$more}"""

    /**
     * Sets both the JSON extra and the optional data Uri on one explicit intent, then waits for
     * the looper to settle.
     */
    private fun open(json: String, data: Uri? = null) {
        host.start(Intent(host.app, ImageViewerActivity::class.java).putExtra("PARAM_JSON", json).setData(data))
        host.settle()
    }

    @Test
    fun threeImagesShowTheSelectedOneWithItsAltText() {
        // Index 1 of three selects the second image, so the counter reads 2 / 3, the second alt
        // text shows and only 2.png is fetched.
        open(json(3, 1, ""","altTexts":["first","second","third"]"""))
        assertTrue(host.foreground is ImageViewerActivity)
        assertTrue(host.texts().containsAll(listOf("2 / 3", "second")))
        assertEquals(listOf("2.png"), served())
    }

    @Test
    fun anIndexOutOfRangeOrNoUrlsCloseTheViewer() {
        // Index 3 is past the end of three URLs, -1 is below zero, and zero URLs leave no valid
        // index; each case must toast and finish without any download.
        for (json in listOf(json(3, 3), json(3, -1), json(0, 0))) {
            // Cleared so the assert reads this pass's toast, not one left by the previous pass.
            ShadowToast.reset()
            open(json)
            assertEquals(json, "Invalid image index", ShadowToast.getTextOfLatestToast())
            assertNull(host.foreground)
        }
        assertEquals(emptyList<String>(), served())
    }

    @Test
    fun paramJsonComesBeforeTheDataUriWhichIsShownAloneAndWithNeitherTheViewerCloses() {
        // Both inputs are given; the counter 1 / 2 shows the JSON was used, and 9.png from the
        // data Uri is never fetched.
        open(json(2, 0), Uri.parse(url(9)))
        assertTrue(host.texts().contains("1 / 2"))
        // Another app views an image: the manifest's filter resolves to the viewer
        host.start(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url(8)), "image/png"))
        host.settle()
        assertTrue(host.texts().contains("1 / 1"))
        // 1.png comes from the first start and 8.png from the view intent; 9.png is absent.
        assertEquals(listOf("1.png", "8.png"), served())
        // An explicit start with neither JSON nor data closes with a toast that differs from the
        // bad-index one.
        host.start(Intent(host.app, ImageViewerActivity::class.java))
        host.settle()
        assertEquals("Invalid images", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePageShownIsKeptAcrossRecreation() {
        open(json(3, 0))
        val activity = host.foreground!!
        // Invokes the pager's PageRight semantics action directly, then advances the looper clock
        // two seconds so the page change can finish.
        pager(activity.window.decorView).config[SemanticsActions.PageRight].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(host.texts().contains("2 / 3"))
        // Calls onSaveInstanceState by hand to see that the key holds the zero-based page 1 before
        // the real recreate path runs.
        val saved = Bundle().also { (activity as ImageViewerActivity).onSaveInstanceState(it) }
        assertEquals(1, saved.getInt("VISIBLE_IMAGE_INDEX"))
        host.controllers.last().recreate()
        host.settle()
        assertTrue(host.texts().contains("2 / 3"))
    }

    @Test
    fun withoutAltTextsTheMediaEntitiesGiveThemAndSaveDownloadsTheVideoThroughTheWorker() {
        // Shares the test prefix, so the video's download belongs to this test.
        val video = host.server.mediaUrl("${prefix}v.mp4")
        // No altTexts are given: the second media entity's extAltText supplies the caption,
        // saveFilenames gives the base name, and the videoEntities entry at the same index carries
        // the MP4 URL to save.
        open(
            json(
                2, 1,
                ""","saveFilenames":["alice_1","alice_2"],
                "mediaEntities":[{"url":"${url(1)}","type":"photo"},{"url":"${url(2)}","type":"video","size.width":320,"size.height":240,"extAltText":"a dog"}],
                "videoEntities":[null,{"expandedURL":"${video}","maxBitrateVariant":{"contentType":"video/mp4","url":"${video}"}}]""",
            ),
        )
        assertTrue(host.texts().containsAll(listOf("2 / 2", "a dog")))
        host.click("Save")
        host.settle()
        // The file takes the second save name plus the video's extension, in the app's external
        // Pictures folder, and must hold exactly the served bytes.
        val saved = File(host.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "alice_2.mp4")
        assertArrayEquals(URL(video).readBytes(), saved.readBytes())
    }

    /**
     * Flattens the view tree, expands each Compose root's unmerged semantics tree and returns the
     * first node offering PageRight; first() throws if there is none.
     */
    private fun pager(root: View): SemanticsNode {
        fun views(v: View): Sequence<View> =
            sequenceOf(v) + if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else emptySequence()
        fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap { nodes(it) }
        return views(root).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { it.config.getOrNull(SemanticsActions.PageRight) != null }
    }
}
