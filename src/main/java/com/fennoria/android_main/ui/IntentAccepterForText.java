/*
 * Entry point for text shared into the app. If the user is logged in or has stored credentials, a
 * post id is taken from the tweet_id extra or from a status URL at the start of the shared text.
 * That id opens the post's conversation pane in the main activity, using the current account if it
 * is an X account, else the first X account. Otherwise, or when no X account exists, the content
 * goes to CmpPublishActivity, and an X web intent link in an ACTION_SEND text is first rewritten
 * into a plain post body.
 */
package com.fennoria.android_main.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.fennoria.auth_api.AccountProvider;
import com.fennoria.domain.AccountIdWIN;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.ServiceType;
import com.fennoria.shared_api.ActivityProvider;
import com.tortafen.cmp.CmpPublishActivity;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.Json;
import com.tortafen.cmp.LaunchRequest;
import com.fennoria.Logger;
import com.tortafen.cmp.PendingLaunch;


public final class IntentAccepterForText extends ComponentActivity {
    public final Lazy lazyAccountProvider;
    public final Lazy lazyAuthState;
    public final Lazy lazyIntentBuilder;
    public final Logger logger;
    public final WebIntentParser intentParser;
    public final ActivityResultLauncher activityLauncher;

    public IntentAccepterForText() {
        // Resolved only on first use; the account provider is touched only on the conversation
        // path.
        this.lazyIntentBuilder = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new LazyServiceFactory(this, (byte) 0));
        this.lazyAccountProvider = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new LazyServiceFactory(this, (byte) 2));
        this.lazyAuthState = LazyKt.lazy(new ComponentFactory(this, (byte) 6));
        this.logger = new Logger("IntentAccepterForText");
        this.intentParser = new WebIntentParser();
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        this.activityLauncher = registerForActivityResult(contract, new ResultCallback(this, (byte) 21));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (DebugMode.isEnabled()) {
            String logTag = logger.getTag();
            LogWriter.write(logTag, AppLog.getCallerTag(), " : start");
        }
        // On recreation nothing more runs. The return sits inside the debug branch, but the else
        // branch below is skipped either way.
        if (bundle != null) {
            if (DebugMode.isEnabled()) {
                String logTag = logger.getTag();
                LogWriter.write(logTag, AppLog.getCallerTag(), " : Activityの復帰なので処理不要");
                return;
            }
        } else {
            // Either login state is enough to try the conversation pane; if neither holds, the
            // post lookup is skipped and the publish flow runs directly.
            if (((AuthState) this.lazyAuthState.getValue()).isLoggedIn() || ((AuthState) this.lazyAuthState.getValue()).isCredentialsStored()) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // -1 means no tweet id was passed
                    long tweetIdExtra = extras.getLong("tweet_id", -1L);
                    // Stays null when no id is found, which sends the flow on to publishing.
                    Long tweetId;
                    if (tweetIdExtra != -1L) {
                        logger.record(new TweetEventFactory(tweetIdExtra, (byte) 3));
                        tweetId = tweetIdExtra;
                    } else {
                        CharSequence charSequence = extras.getCharSequence(Intent.EXTRA_TEXT);
                        if (charSequence == null) {
                            tweetId = null;
                        } else {
                            String pattern = "^https?://(?:twitter\\.com|x\\.com)/[^/]+/status/([0-9]+)";
                            String input = charSequence.toString();
                            String findFirstGroup = RegexUtil.findFirstGroup(pattern, 1, input, null);
                            if (findFirstGroup != null) {
                                // toLongOrNull returns null for digit strings that overflow a
                                // long, such as twenty nines, so such a URL counts as having no
                                // id.
                                tweetId = StringsKt.toLongOrNull(findFirstGroup);
                            } else {
                                tweetId = null;
                            }
                            if (tweetId != null) {
                                logger.record(new AccountEventFactory(tweetId, charSequence, (byte) 8));
                            }
                        }
                    }
                    if (tweetId != null) {
                        // Only accounts whose service type is Twitter qualify for the conversation
                        // pane.
                        ArrayList accountList = PaneRegistry.getAccountList();
                        ArrayList twitterAccountList = new ArrayList<>();
                        for (Object account : accountList) {
                            if (((PaneInfo) account).getServiceType() == ServiceType.Twitter) {
                                twitterAccountList.add(account);
                            }
                        }
                        AccountIdWIN currentAccount = ((AccountProvider) this.lazyAccountProvider.getValue()).getCurrentAccount();
                        PaneInfo useAccount = null;
                        Iterator it = twitterAccountList.iterator();
                        while (it.hasNext()) {
                            Object element = it.next();
                            if (((PaneInfo) element).getAccountKey().equals(currentAccount)) {
                                useAccount = (PaneInfo) element;
                                break;
                            }
                        }
                        // The current account is used when it is an X account; otherwise the first
                        // X account in registry order is used, and with none the result stays
                        // null.
                        if (useAccount == null) {
                            useAccount = (PaneInfo) CollectionsKt.firstOrNull(twitterAccountList);
                        }
                        AccountIdWIN useAccountWIN = useAccount != null ? useAccount.getAccountKey() : null;
                        if (useAccountWIN != null) {
                            logger.info("共有されたポストを会話画面で開く: tweetId[" + tweetId + "], accountIdWIN[" + useAccountWIN + "]");
                            PaneType paneType = PaneType.TW_CONVERSATION;
                            PaneBuilder paneTypeBuilder = new PaneBuilder(paneType);
                            // The conversation pane gets the post id as its id argument and
                            // AUTO_SEARCH_REPLY_TWEETS set to 1.
                            paneTypeBuilder.getArguments().addId(String.valueOf(tweetId));
                            paneTypeBuilder.getArguments().put("AUTO_SEARCH_REPLY_TWEETS", "1");
                            TabKind kind = TabKind.ANY_ONE_TAB;
                            String paneData = paneTypeBuilder.build();
                            SearchRequest searchRequest = new SearchRequest(kind, null, null, 0L, useAccountWIN, null, null, paneData, false);
                            // The search request travels as a JSON string inside the
                            // LaunchRequest, which is written to the static PendingLaunch field
                            // before the main activity is started.
                            String requestJson = Json.Default.encodeToString(SearchRequest.Companion.serializer(), searchRequest);
                            PendingLaunch.request = new LaunchRequest(Collections.emptyList(), useAccountWIN, null, requestJson);
                            startActivity(((ActivityProvider) this.lazyIntentBuilder.getValue()).createMainActivityIntent(this));
                            finish();
                            return;
                        }
                        // With no X account the post id is dropped, and the shared content
                        // continues to the publish flow below.
                        logger.error("X アカウントがないため会話画面を開かず、共有(投稿)の流れに進む: tweetId[" + tweetId + "]");
                    }
                }
            }
            Bundle extras = getIntent().getExtras();
            Intent publishIntent = new Intent(this, CmpPublishActivity.class);
            if (extras == null) {
                publishIntent.setData(Uri.parse("fennoria://toot"));
                publishIntent.putExtra("source", "widget");
            } else {
                publishIntent.setAction(getIntent().getAction());
                publishIntent.setDataAndType(getIntent().getData(), getIntent().getType());
                publishIntent.putExtras(extras);
                // Web intent rewriting applies only to ACTION_SEND; other actions pass their
                // extras unchanged.
                if (Objects.equals(getIntent().getAction(), Intent.ACTION_SEND)) {
                    CharSequence textExtra = extras.getCharSequence(Intent.EXTRA_TEXT);
                    if (textExtra != null) {
                        String sharedText = textExtra.toString();
                        // X web intent URL: https://x.com/intent/tweet?text=...&url=...&hashtags=...
                        Pattern webIntentPattern = Pattern.compile("https?://(?:twitter\\.com|x\\.com)/(?:intent/tweet|share)\\?(.+)");
                        // The java Pattern is compiled only to hand its source to Kotlin's Regex.
                        // find is unanchored, so the link may appear anywhere in the text, and the
                        // greedy group takes the rest of that line as the query string.
                        MatchResult matchResult = new Regex(webIntentPattern.pattern()).find(sharedText, 0);
                        ParsedIntent webIntent;
                        if (matchResult != null) {
                            // Splits the query on &, then each part on its first = only.
                            // "text=a=b" gives key text and value "a=b", and a part with no = is
                            // dropped.
                            Iterable params = (Iterable) StringsKt.split((String) matchResult.getGroupValues().get(1), new String[]{"&"}, false, 0);
                            ArrayList pairs = new ArrayList<>();
                            for (String param : (Iterable<String>) params) {
                                List keyAndValue = StringsKt.split(param, new String[]{"="}, false, 2);
                                Pair pair;
                                if (keyAndValue.size() == 2) {
                                    Object key = keyAndValue.get(0);
                                    Object value = keyAndValue.get(1);
                                    pair = new Pair(key, value);
                                } else {
                                    pair = null;
                                }
                                if (pair != null) {
                                    pairs.add(pair);
                                }
                            }
                            // Groups values by key in first-seen order and keeps repeats, so
                            // "hashtags=a&hashtags=b" maps hashtags to [a, b].
                            LinkedHashMap paramMap = new LinkedHashMap<>();
                            for (Pair pair : (ArrayList<Pair>) pairs) {
                                String key = (String) pair.getFirst();
                                Object values = paramMap.get(key);
                                if (values == null) {
                                    values = new ArrayList<>();
                                    paramMap.put(key, values);
                                }
                                ((List) values).add((String) pair.getSecond());
                            }
                            try {
                                List textValues = (List) paramMap.get("text");
                                String firstText;
                                String text;
                                // Only the first text and url values are used, and URLDecoder
                                // turns both %20 and + into spaces.
                                if (textValues != null && (firstText = (String) CollectionsKt.firstOrNull(textValues)) != null) {
                                    text = URLDecoder.decode(firstText, "UTF-8");
                                } else {
                                    text = null;
                                }
                                List urlValues = (List) paramMap.get("url");
                                String firstUrl;
                                String url;
                                if (urlValues != null && (firstUrl = (String) CollectionsKt.firstOrNull(urlValues)) != null) {
                                    url = URLDecoder.decode(firstUrl, "UTF-8");
                                } else {
                                    url = null;
                                }
                                ArrayList hashtags = WebIntentParser.splitHashtags((List) paramMap.get("hashtags"));
                                webIntent = new ParsedIntent(hashtags, text, url);
                            } catch (Exception e) {
                                this.intentParser.logger.logException(e);
                                webIntent = null;
                            }
                        } else {
                            webIntent = null;
                        }
                        if (webIntent != null) {
                            ArrayList bodyLines = new ArrayList<>();
                            String webText = webIntent.text;
                            if (webText != null) {
                                bodyLines.add(webText);
                            }
                            String webUrl = webIntent.url;
                            if (webUrl != null) {
                                bodyLines.add(webUrl);
                            }
                            ArrayList webHashtags = webIntent.hashtags;
                            if (webHashtags != null) {
                                // An empty hashtag list adds no line, so the body does not end
                                // with a blank line.
                                if (webHashtags.isEmpty()) {
                                    webHashtags = null;
                                }
                                if (webHashtags != null) {
                                    bodyLines.add(CollectionsKt.joinToString(webHashtags, " ", "", "", -1, "...", new TagFormatter((byte) 7)));
                                }
                            }
                            // Lines are joined with newlines. For example,
                            // text=Hello%20world&url=a.b gives the two-line body "Hello world"
                            // then "a.b".
                            String body = CollectionsKt.joinToString(bodyLines, "\n", "", "", -1, "...", null);
                            logger.info("X Web Intent detected (CMP). body=[" + body + "]");
                            publishIntent.putExtra(Intent.EXTRA_TEXT, body);
                            // EXTRA_TEXT is replaced with the rebuilt body and the subject is
                            // removed, so the composer receives only the rebuilt text.
                            publishIntent.removeExtra(Intent.EXTRA_SUBJECT);
                        }
                    }
                }
                // Runs after the extras are copied and the text rewritten, so whatever
                // IntentCopier transfers is applied on top of them.
                IntentCopier.copy(getIntent(), publishIntent);
            }
            // The blank composer is started and this activity finishes; a real share is launched
            // for a result instead, and this method does not finish in that case.
            if (extras == null) {
                startActivity(publishIntent);
                finish();
            } else {
                this.activityLauncher.launch(publishIntent, null);
            }
        }
    }
}
