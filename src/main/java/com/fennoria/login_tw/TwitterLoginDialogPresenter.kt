/*
 * Shows a dialog with a WebView on the X login page and reports the result through a callback.
 * Each finished page load is checked for the ct0 and auth_token cookies on an x.com URL. When both
 * are present, the callback gets (true, all cookies joined by "; "), and the WebView is torn down
 * and the dialog closed. Cancelling the dialog tears the WebView down and reports (false, null).
 * clearCookie wipes the cookies and cache before loading, so the user starts logged out.
 */
package com.fennoria.login_tw

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.domain.Theme
import com.fennoria.login_tw.databinding.TwitterLoginDialogBinding
import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkWebViewUtil
import jp.quasatro.util.WebViewCookieUtil

class TwitterLoginDialogPresenter(
    private val mActivity: AppCompatActivity,
    private val clearCookie: Boolean
) {
    private lateinit var binding: TwitterLoginDialogBinding

    private val logger = MyLogger("[Login]: ")

    /**
     * Called from both the cancel path and the success path. After destroy the WebView must not be
     * used again.
     */
    private fun cleanupWebView(webView: WebView) {
        webView.clearHistory()
        webView.clearCache(true)
        webView.loadUrl("about:blank") // clear webview

        webView.onPause()
        webView.removeAllViews()
        webView.destroyDrawingCache()

        // NOTE: This pauses JavaScript execution for ALL WebViews
        webView.pauseTimers()

        // Must come last, after loading blank and pausing, because the WebView is unusable once
        // destroyed.
        webView.destroy()
    }

    // ログイン完了時は listener を呼び出して true を返す
    private fun onPageFinishedLogic(url: String, listener: (Boolean, String?) -> Unit): Boolean {
        // Returns false without calling the listener when the URL has no cookies, so loading just
        // continues.
        val cookies = WebViewCookieUtil.getCookies(url)
        if (cookies == null) {
            logger.ii("▼url[$url], no cookies")
            return false
        }

        fun isWhiteSpace(c: Char): Boolean {
            // Treats control characters and space (code 0x20 or below) as trimmable, wider than
            // ASCII space alone.
            return (c.code <= 0x20)
        }

        // Takes the name before the first "=" of each cookie, for example " ct0=abc" gives "ct0".
        // distinct drops repeated names.
        val cookieNames = cookies.map {
            it.substringBefore("=").trim { c -> isWhiteSpace(c) }
        }.distinct()
        logger.ii("▼url[$url] cookies: [${cookieNames.joinToString()}]")
        if (url.contains("x.com/") && cookieNames.contains("ct0") && cookieNames.contains("auth_token")) {
            // ログイン完了
            logger.ii("ログイン完了")
            // Cookie strings are joined with "; ", the same separator a Cookie header uses.
            listener.invoke(true, cookies.joinToString("; "))
            return true
        }
        return false
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun show(listener: (Boolean, String?) -> Unit) {
        logger.dd("start")

        // binding is assigned here, so onPageFinishedLogic's caller and the WebView callbacks rely
        // on show having run first.
        binding = TwitterLoginDialogBinding.inflate(LayoutInflater.from(mActivity), null, false)

        // loading UI
        binding.loadingProgressBar.visibility = View.VISIBLE
        binding.loadingText.visibility = View.VISIBLE
        binding.loadingText.setTextColor(Theme.currentTheme.bodyTextColor.value)
        val webView = binding.dialogWebView
        // Marks the WebView as resumed before use; this matters if pauseTimers ran in an earlier
        // dialog and paused timers for all WebViews.
        TkWebViewUtil.updateWebViewResumeState(webView, true)
        val dialog = Dialog(mActivity)
        dialog.setContentView(binding.root)
        dialog.setTitle("Login to X")
        dialog.setCancelable(true)
        // Cancel reports (false, null); success reports (true, cookie string) from onPageFinished.
        // Either way the WebView is torn down.
        dialog.setOnCancelListener {
            logger.ii("cancel")
            cleanupWebView(webView)
            listener(false, null)
        }

        // clear cookie first
        if (clearCookie) {
            // Runs before loadUrl so the login page loads without earlier session cookies.
            WebViewCookieUtil.clearAllCookies(mActivity)
            webView.clearCache(true)
            logger.ii("cookie cleared")
        }

        // WebView設定
        webView.settings.javaScriptEnabled = true
        // A desktop Chrome user agent makes the page serve its desktop login flow.
        webView.settings.userAgentString =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0.0.0 Safari/537.36"

        // Webkitを消去するとコンテンツが始めから表示されないので、Hiddenにして読み込み完了時にVisibleにする
        webView.visibility = View.INVISIBLE
        // onPageFinished can fire for many pages during the login flow. Each one is checked, and
        // teardown happens only on the first that qualifies.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // finish loading
                binding.loadingProgressBar.visibility = View.GONE
                binding.loadingText.visibility = View.GONE
                webView.visibility = View.VISIBLE

                // On false the dialog stays open and the user keeps going through the flow.
                if (onPageFinishedLogic(url, listener)) {
                    cleanupWebView(webView)
                    DialogUtil.safeCloseDialog(dialog)
                }
            }

            override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
                logger.ii("onPageStarted, url[$url]")
            }

            // Errors are shown as a toast only. The dialog stays open and the listener is not
            // called.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                logger.ee("onReceivedError: [$errorCode][$description]")
                Toast.makeText(
                    mActivity,
                    "error: [$errorCode][$description]",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                logger.ii("shouldOverrideUrlLoading : [$url]")
                // Returning false lets the WebView load every URL itself, so redirects stay inside
                // the dialog.
                return false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                logger.ww(
                    consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId()
                )
                // Messages are logged as warnings, and the default handling is kept.
                return super.onConsoleMessage(consoleMessage)
            }
        }

        // The page load starts before the dialog is shown, while the WebView is still invisible.
        webView.loadUrl("https://x.com/i/flow/login")
        dialog.show()
        val displaymetrics = DisplayMetrics()
        mActivity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        // The dialog takes 95% of the screen width and 80% of its height, for example 1080x2400
        // gives 1026x1920. setLayout is applied after show, once the window exists.
        val width = displaymetrics.widthPixels * 0.95
        val height = displaymetrics.heightPixels * 0.8
        dialog.window?.setLayout(width.toInt(), height.toInt())
    }
}
