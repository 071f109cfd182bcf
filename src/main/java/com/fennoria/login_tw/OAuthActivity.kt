/*
 * Runs Twitter's OAuth 1.0a sign-in through an external browser and stores the resulting account.
 * onCreate either rebuilds a saved request token or calls startOAuthWithExternalBrowser, which
 * fetches a request token off the main thread, keeps it in mRequestToken and opens the
 * authorization page. The verifier comes back in one of two ways: through onNewIntent from the
 * callback redirect, or as a PIN typed into the form when a custom consumer key is available. Both
 * paths reach getAccessTokenAndStoreThenFinish, which exchanges the token and verifier for an
 * access token, saves the account and opens the main screen. prepareOAuth must run before any
 * token call, because mOauth is dereferenced with !!.
 */
package com.fennoria.login_tw

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core_tw.util.isAuthenticationIssue
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.login_tw.databinding.ActivityOauthBinding
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.CustomConsumerKeyUtil
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedTwitterConsumerKeyUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import twitter4j.TwitterException
import twitter4j.auth.AccessToken
import twitter4j.auth.OAuthAuthorization
import twitter4j.auth.RequestToken
import twitter4j.conf.ConfigurationBuilder

class OAuthActivity : AppCompatActivity() {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private lateinit var binding: ActivityOauthBinding
    private val activityProvider: ActivityProvider by inject()
    private val accountRepository: AccountRepository by inject()

    /**
     * Request token from the first step. startOAuthWithExternalBrowser writes it, or onCreate
     * rebuilds it from the saved bundle, and it is paired with the verifier in the access-token
     * exchange.
     */
    private var mRequestToken: RequestToken? = null
    /**
     * Built by prepareOAuth from the current consumer key and secret; it stays null until then.
     */
    private var mOauth: OAuthAuthorization? = null
    /**
     * Taken from the launching intent's "CallbackUrl" extra. onNewIntent ignores every redirect
     * while it is null, and without a custom key it is sent with the request-token call.
     */
    private var mCallbackUrl: String? = null
    /**
     * From the "FORCE_LOGIN" extra; true appends force_login=1 to the authorization URL.
     */
    private var mForceLogin = false
    /**
     * Progress marker set at each step; in this class it is read only for the onResume log line.
     */
    private var mState = State.BeforeRequest
    /**
     * Copied from the counter when the object is constructed, before onCreate increments it, so
     * the first activity logs as [0] and the next as [1]. It is used only as the logger prefix.
     */
    private var mInstanceNumber = sInstanceCount
    private val logger = MyLogger("[$mInstanceNumber]")

    enum class State {
        BeforeRequest,
        Requested,
        NewIntentReceived,
        Finished,
    }

    companion object {
        /**
         * Shared by all instances for the life of the process; only onCreate increments it.
         */
        private var sInstanceCount = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOauthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("[${savedInstanceState == null}]")
        sInstanceCount++

        // Close ボタン
        binding.closeButton.setOnClickListener { finish() }

        // PIN 入力ボタン
        if (CustomConsumerKeyUtil.isCustomConsumerKeyAvailable()) {
            // PIN path: the typed PIN serves as the verifier. An empty field is logged and
            // ignored, and the screen stays open.
            binding.okButton.setOnClickListener {
                val pin = binding.pinEdit.text.toString()
                if (pin.isEmpty()) {
                    logger.ww("no pin")
                } else {
                    logger.dd("pin start [$pin]")
                    getAccessTokenAndStoreThenFinish(pin)
                }
            }
        } else {
            // Hide PIN related views
            binding.pinCaption.visibility = View.GONE
            binding.pinEdit.visibility = View.GONE
            binding.okButton.visibility = View.GONE
        }

        // 基本設定
        val intent = intent
        if (intent != null) {
            mForceLogin = intent.getBooleanExtra("FORCE_LOGIN", false)
            mCallbackUrl = intent.getStringExtra("CallbackUrl")
            logger.ii("FORCE_LOGIN[$mForceLogin], callbackUrl[$mCallbackUrl]")
        }

        // 状態復帰
        if (savedInstanceState != null) {
            // onSaveInstanceState stores these Strings with putSerializable, and getString reads
            // them back here.
            val requestTokenString = savedInstanceState.getString("RequestToken")
            val requestTokenSecret = savedInstanceState.getString("RequestTokenSecret")
            // Both halves are required; if either is missing, the flow starts over as on a first
            // launch.
            if (requestTokenString != null && requestTokenSecret != null) {
                // State Restore
                logger.dd("restore oauth")

                // create RequestToken
                mRequestToken = RequestToken(requestTokenString, requestTokenSecret)

                // prepare ConfigurationBuilder
                prepareOAuth()
                // Returning skips startOAuthWithExternalBrowser, so a recreated activity keeps the
                // token the user is already authorizing instead of requesting a new one.
                return
            }
        }

        // 初回アクセス時の処理
        logger.dd("no saved oauth")

        // start
        logger.dd(" startOAuthWithExternalBrowser")
        startOAuthWithExternalBrowser()
    }

    /**
     * Receives the browser's redirect back to the callback URL. The match is a substring test on
     * the whole URI. A non-matching URI leaves the activity open in state NewIntentReceived.
     */
    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        logger.ii("uri[$uri]")

        val callbackUrl = mCallbackUrl
        if (callbackUrl == null) {
            logger.ee("callback url is null")
            return
        }

        mState = State.NewIntentReceived
        if (uri != null && uri.toString().contains(callbackUrl)) {
            val oauthVerifier = uri.getQueryParameter("oauth_verifier")
            // A redirect without oauth_verifier is treated as a cancel: the screen finishes and
            // nothing is stored.
            if (oauthVerifier == null) {
                // 認証キャンセル時にverifierはもらえない
                logger.ww("canceled")
                finish()
                mState = State.Finished
                return
            }
            getAccessTokenAndStoreThenFinish(oauthVerifier)
        }
    }

    /**
     * アクセストークンの取得
     *
     * @param verifier OAuthのverifier or pin
     */
    private fun getAccessTokenAndStoreThenFinish(verifier: String) {
        // Runs on the main dispatcher and moves only the network exchange to IO, so the Toasts,
        // startActivity and finish calls stay on the UI thread.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                // ------------------------------------------------------------------------
                //  getAccessTokenAndStoreThenFinish
                // ------------------------------------------------------------------------
                // start async task
                val accessToken: AccessToken = withContext(Dispatchers.IO) {
                    logger.dd("getOAuthAccessToken")
                    // Needs mOauth from prepareOAuth and a request token obtained with the same
                    // consumer key. A bad verifier throws TwitterException, which is handled
                    // below.
                    mOauth!!.getOAuthAccessToken(mRequestToken, verifier)
                }
                val userId = accessToken.userId
                val screenName = accessToken.screenName
                val token = accessToken.token
                val secret = accessToken.tokenSecret
                logger.ii("userId[$userId], screenName[$screenName]")

                // アカウントの情報を保存
                // Twitter が非契約アカウントの場合、新規アカウントの登録はできない
                // ここで Toast を出す
                if (accountRepository.getAccountByAccountId(AccountId("$userId").withTwitterInstance) == null) {
                    // Twitterの新規追加の場合のみ
                    if (accountRepository.getAccountCount(ServiceType.Twitter) >= 10) {
                        // Reached only for a user ID that is not stored yet while 10 or more
                        // Twitter accounts exist, for example an eleventh new account. A known ID
                        // skips the cap and goes on to addNewAccount.
                        Toast.makeText(this@OAuthActivity, R.string.over_account_count_in_subscription, Toast.LENGTH_LONG).show()
                        // 処理中断
                        finish()
                        mState = State.Finished
                        return@launch   // ここで中断
                    }
                }

                // アクセストークンの保存
                accountRepository.addNewAccount(
                    AccountId("$userId"),
                    ScreenName(screenName!!),
                    InstanceName.twitter,
                    token!!,
                    secret!!,
                    SharedTwitterConsumerKeyUtil.getCurrentConsumerKey(),
                    null,
                    ServiceType.Twitter,
                )
                firebaseAnalytics.login("tw.browser")

                // メイン画面に移行
                logger.dd("FennoRia start")
                // Started before finish, so the user lands on the main screen when this one
                // closes.
                startActivity(activityProvider.createMainActivityIntent(applicationContext))

                // この画面は終了
                finish()
            } catch (e: TwitterException) {
                // Only TwitterException is caught here; it shows the common error message and
                // closes the screen.
                logger.ee(e)
                logger.ww("cannot get access token")
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@OAuthActivity, e)
                finish()
            }
            // Set after either branch. The account-limit path sets Finished itself, because
            // return@launch skips this line.
            mState = State.Finished
        }
    }

    /**
     * Creates a new OAuthAuthorization on every call, so the consumer key that is current at that
     * moment is used. It runs on IO in the first-launch flow and on the main thread when
     * restoring.
     */
    private fun prepareOAuth() {
        // prepare ConfigurationBuilder
        val builder = ConfigurationBuilder()

        // コンシューマキーの選択
        val currentConsumerKey = SharedTwitterConsumerKeyUtil.getCurrentConsumerKey()

        logger .ii("start: key=$currentConsumerKey")
        builder.setOAuthConsumerKey(currentConsumerKey)
        // The secret is looked up from the chosen key, so the key and secret always form a
        // matching pair.
        builder.setOAuthConsumerSecret(SharedTwitterConsumerKeyUtil.getConsumerSecret(currentConsumerKey))

        // setup Oauth
        val jp = builder.build()
        mOauth = OAuthAuthorization(jp)
    }

    /**
     * 初回認証処理
     * - 外部ブラウザを起動（ユーザー名・パスワードの入力で認証）
     * - 認証成功時のPINコード入力（もしくは認証キャンセル）
     * - AccessTokenの取得
     */
    private fun startOAuthWithExternalBrowser() {
        // PIN入力 UI表示／非表示
        if (CustomConsumerKeyUtil.isCustomConsumerKeyAvailable()) {
            // Runs on the main thread before the coroutine. The custom-key path hides Close and
            // shows the PIN form, because the verifier will be typed rather than delivered by a
            // redirect.
            logger.dd("custom consumer key is available")
            binding.closeButton.visibility = View.GONE
            binding.pinCaption.visibility = View.VISIBLE
            binding.pinEdit.visibility = View.VISIBLE
            binding.okButton.visibility = View.VISIBLE
        } else {
            logger.dd("custom consumer key is not available")
            binding.closeButton.visibility = View.VISIBLE
            binding.pinCaption.visibility = View.GONE
            binding.pinEdit.visibility = View.GONE
            binding.okButton.visibility = View.GONE
        }

        lifecycleScope.launch(Dispatchers.Main) {
            try {
                // ------------------------------------------------------------------------
                //  startOAuthWithExternalBrowser
                // ------------------------------------------------------------------------
                // アクセストークンのリクエスト
                val oAuthRequestToken = withContext(Dispatchers.IO) {
                    logger.dd("start")

                    // OAuth を準備する（コンシューマキーの選択を含む）
                    prepareOAuth()

                    // リクエストトークンの作成（外部ブラウザでの認証が必要）
                    if (CustomConsumerKeyUtil.isCustomConsumerKeyAvailable()) {
                        // No callback URL is sent here, so the user finishes with a PIN entered
                        // through okButton instead of a redirect.
                        mOauth!!.oAuthRequestToken
                    } else {
                        // With the callback URL, the redirect returns to onNewIntent carrying
                        // oauth_verifier.
                        mOauth!!.getOAuthRequestToken(mCallbackUrl)
                    }
                }

                var authUrl = oAuthRequestToken.authorizationURL
                // Joined with & because the authorization URL already carries the oauth_token
                // query parameter.
                if (mForceLogin) authUrl += "&force_login=1"    // 強制ログイン
                logger.dd("authUrl[$authUrl]")

                // 外部ブラウザ用のトークンを保持
                // - アクセストークン取得時に使う
                mRequestToken = oAuthRequestToken

                // 状態更新
                mState = State.Requested

                // 外部ブラウザで認証する
                try {
                    // mRequestToken and the Requested state are set above before the app is left,
                    // so onSaveInstanceState can persist the token while the browser is in front.
                    val uri = Uri.parse(authUrl)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    // With no browser to handle the URL, only a Toast is shown; the activity stays
                    // open in state Requested.
                    Toast.makeText(this@OAuthActivity, "Please install browser first...", Toast.LENGTH_LONG).show()
                }
            } catch (e: TwitterException) {
                logger.e(e)

                logger.ww("cannot get auth url")
                // Authentication failures show a dialog that closes the screen when dismissed.
                // Other errors show the common message and leave the activity open.
                if (e.isAuthenticationIssue()) {
                    // 認証エラーの場合はエラーダイアログを表示する
                    ShowExceptionMessagePresenter.showFatalAuthenticationErrorDialog(this@OAuthActivity) {
                        // ダイアログを閉じたら画面を終了する
                        logger.dd("ダイアログ終了")
                        finish()
                    }
                } else {
                    // APIエラーメッセージ表示
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(this@OAuthActivity, e)
                }
                mState = State.Finished
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")
    }

    override fun onResume() {
        super.onResume()
        logger.ii("[$mState]")
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("start")

        // Only the token pair is needed to resume. onCreate recreates mOauth from the current
        // consumer key through prepareOAuth.
        mRequestToken?.let {
            outState.putSerializable("RequestToken", it.token)
            outState.putSerializable("RequestTokenSecret", it.tokenSecret)
        }
        // onCreate reads the callback URL from the intent extra, not from this bundle.
        outState.putSerializable("CallbackUrl", mCallbackUrl)
    }
}
