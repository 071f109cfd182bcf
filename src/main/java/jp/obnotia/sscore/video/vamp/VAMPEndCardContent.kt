package jp.obnotia.sscore.video.vamp

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import jp.obnotia.sscore.video.base.SSCoreEndCardContent
import jp.obnotia.sscore.video.base.SSCoreEndCardContext

/**
 * The end card of an end card context: its web page when it has one (it may go back in the page's
 * history, and closing the page closes the ad), else its image.
 */
class VAMPEndCardContent(private val endCard: SSCoreEndCardContext) : SSCoreEndCardContent {
    private var webView: WebView? = null
    private var onClose: () -> Unit = {}

    fun setCloseListener(onClose: () -> Unit) {
        this.onClose = onClose
    }

    override fun show(container: ViewGroup): Boolean {
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val url = endCard.endCardURL
        if (url != null) {
            webView = WebView(container.context).apply {
                webChromeClient = object : WebChromeClient() {
                    override fun onCloseWindow(window: WebView) = onClose()
                }
                loadUrl(url)
                container.addView(this, params)
            }
            return true
        }
        // Under the player's tap area (the video is its first child), so that a tap on the image is a tap on the ad
        container.addView(ImageView(container.context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(BitmapFactory.decodeFile(endCard.endCardImageUrl))
        }, 1, params)
        return false
    }

    fun canGoBack() = webView?.canGoBack() == true

    fun goBack() {
        webView?.goBack()
    }
}
