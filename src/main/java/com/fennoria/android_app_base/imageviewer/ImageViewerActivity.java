/*
 * Shows a set of images and videos in a Compose screen. onCreate builds an ImageViewerParam in the
 * view model, either from the JSON string extra "PARAM_JSON" or from the intent's data URI. It
 * then takes the visible index from saved state or from that param, and closes the activity if the
 * index is outside the URL array. From the param it derives the lists for ImageViewerProps and
 * mounts a ComposeView whose controller receives those props. onSaveInstanceState writes the
 * param's selectedIndex under the key that onCreate reads back on restore.
 */
package com.fennoria.android_app_base.imageviewer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Explode;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.ViewModelLazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function2;
import com.tortafen.cmp.ActivityRegistry;
import androidx.activity.ComponentActivity;
import com.fennoria.BuildInfo;
import com.fennoria.Logger;
import com.fennoria.ThemeHelper;
import com.fennoria.ThemeStyle;

/**
 * 画像ビュワーアクティビティ
 */
public final class ImageViewerActivity extends ComponentActivity {

    /**
     * None of these four objects is created in the constructor; each is resolved on its first
     * getValue call.
     */
    public final Lazy themeHelper;
    public final Lazy activityProvider;
    public final ViewModelLazy viewModel;
    public final Lazy logger;

    public ImageViewerActivity() {
        // themeHelper and activityProvider use synchronized lazies, so concurrent first reads
        // still produce a single instance.
        ImageViewerProviders themeHelperProvider = new ImageViewerProviders(this, (byte) 0);
        LazyThreadSafetyMode mode = LazyThreadSafetyMode.SYNCHRONIZED;
        themeHelper = LazyKt.lazy(mode, themeHelperProvider);
        activityProvider = LazyKt.lazy(mode, new ImageViewerProviders(this, (byte) 1));
        ImageViewerFactories viewModelFactory = new ImageViewerFactories(this, (byte) 0);
        // ViewModelLazy takes, in order, the view model class, a store producer, a factory
        // producer and an extras producer. So provider 2 supplies the store, the factory object
        // supplies the factory, and provider 3 supplies the extras.
        viewModel = new ViewModelLazy(JvmClassMappingKt.getKotlinClass(ImageViewerViewModel.class),
                new ImageViewerProviders(this, (byte) 2), viewModelFactory, new ImageViewerProviders(this, (byte) 3));
        ImageViewerFactories loggerFactory = new ImageViewerFactories(this, (byte) 1);
        // Uses Kotlin's default (synchronized) lazy mode; getLogger reads it.
        logger = LazyKt.lazy(loggerFactory);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Every Throwable, including a checked JSONException from parsing, is rethrown unchanged.
        // Malformed PARAM_JSON therefore ends with an exception rather than the toast paths below.
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            // requestFeature must run before any content is added to the window, so this comes
            // ahead of super.onCreate and setContentView.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            ((ThemeHelper) themeHelper.getValue()).applyTheme(this, ThemeStyle.NoToolbar); // super.onCreateより先に呼ぶこと
            super.onCreate(savedInstanceState);

            getWindow().setAllowEnterTransitionOverlap(true);

            ViewGroup contentRoot = findViewById(android.R.id.content);
            Transition enterTransition = new Explode();
            enterTransition.setDuration(300L);
            // Starts a 300 ms Explode transition on the content root; it animates the next layout
            // change there, such as the ComposeView set further down.
            TransitionManager.beginDelayedTransition(contentRoot, enterTransition);

            Window window = getWindow();
            Transition returnTransition = new Fade();
            returnTransition.setDuration(300L);
            // The Fade is used when the activity leaves through a window return transition.
            window.setReturnTransition(returnTransition);

            // Logs the current process id.
            getLogger().info("[" + android.os.Process.myPid() + "]");

            ((ThemeHelper) themeHelper.getValue()).setup(this, getLogger());

            ActivityRegistry.register(this);

            ImageViewerViewModel vm = getViewModel();
            Intent intent = getIntent();
            Logger vmLogger = vm.logger;
            // With the extra, all fields come from JSON; without it, the intent's data URI is the
            // fallback.
            String paramJson = intent.getStringExtra("PARAM_JSON");
            if (paramJson != null) {
                JSONObject paramObject = new JSONObject(paramJson);
                // "urls" is required, and getJSONArray throws if it is missing; the optJSONArray
                // fields below become null when absent.
                JSONArray urlsArray = paramObject.getJSONArray("urls");
                int urlCount = urlsArray.length();
                String[] urls = new String[urlCount];
                for (int index = 0; index < urlCount; index++) {
                    urls[index] = urlsArray.getString(index);
                }
                JSONArray previewUrlsArray = paramObject.optJSONArray("previewUrls");
                String[] previewUrls;
                if (previewUrlsArray != null) {
                    int previewCount = previewUrlsArray.length();
                    previewUrls = new String[previewCount];
                    for (int index = 0; index < previewCount; index++) {
                        previewUrls[index] = previewUrlsArray.getString(index);
                    }
                } else {
                    previewUrls = null;
                }
                // "browseUrl" and "selectedIndex" are also required and throw if missing.
                String browseUrl = paramObject.getString("browseUrl");
                int selectedIndex = paramObject.getInt("selectedIndex");
                JSONArray mediaArray = paramObject.optJSONArray("mediaEntities");
                ArrayList<MediaEntity> mediaEntities;
                if (mediaArray != null) {
                    int mediaCount = mediaArray.length();
                    mediaEntities = new ArrayList<>(mediaCount);
                    for (int index = 0; index < mediaCount; index++) {
                        JSONObject mediaObject = mediaArray.getJSONObject(index);
                        String url = mediaObject.getString("url");
                        // optString gives an empty string when the key is absent, so thumbnailUrl
                        // is not null here. By contrast, the has() checks on extAltText and
                        // fileName give null when absent.
                        String thumbnailUrl = mediaObject.optString("thumbnailUrl");
                        String typeName = mediaObject.getString("type");
                        MediaType type = MediaType.parse(typeName);
                        MediaSize size;
                        // The keys are literal dotted names, not nested objects. Size is set only
                        // when both are present; for example, "size.width" alone yields a null
                        // size.
                        if (mediaObject.has("size.width") && mediaObject.has("size.height")) {
                            int width = mediaObject.getInt("size.width");
                            int height = mediaObject.getInt("size.height");
                            size = new MediaSize(width, height);
                        } else {
                            size = null;
                        }
                        String extAltText = mediaObject.has("extAltText") ? mediaObject.optString("extAltText") : null;
                        String fileName = mediaObject.has("fileName") ? mediaObject.optString("fileName") : null;
                        // The sixth constructor argument is always passed as null here.
                        mediaEntities.add(new MediaEntity(url, thumbnailUrl, type, size, extAltText, null, fileName));
                    }
                } else {
                    mediaEntities = null;
                }
                JSONArray videoArray = paramObject.optJSONArray("videoEntities");
                ArrayList<VideoEntity> videoEntities;
                if (videoArray != null) {
                    int videoCount = videoArray.length();
                    videoEntities = new ArrayList<>(videoCount);
                    for (int index = 0; index < videoCount; index++) {
                        // optJSONObject returns null for an element that is not an object. A null
                        // entry is then added, so the list keeps one slot per array element.
                        JSONObject videoObject = videoArray.optJSONObject(index);
                        VideoEntity videoEntity;
                        if (videoObject != null) {
                            // Once an element is an object, "expandedURL" is required, while
                            // "maxBitrateVariant" is optional.
                            String expandedUrl = videoObject.getString("expandedURL");
                            JSONObject variantObject = videoObject.optJSONObject("maxBitrateVariant");
                            VideoVariant maxBitrateVariant;
                            if (variantObject != null) {
                                // bitRate stays a boxed Integer so that an absent key can be
                                // stored as null; contentType and url are required.
                                Integer bitRate = variantObject.has("bitRate")
                                        ? Integer.valueOf(variantObject.getInt("bitRate"))
                                        : null;
                                String contentType = variantObject.getString("contentType");
                                String variantUrl = variantObject.getString("url");
                                maxBitrateVariant = new VideoVariant(bitRate, contentType, variantUrl);
                            } else {
                                maxBitrateVariant = null;
                            }
                            videoEntity = new VideoEntity(expandedUrl, maxBitrateVariant);
                        } else {
                            videoEntity = null;
                        }
                        videoEntities.add(videoEntity);
                    }
                } else {
                    videoEntities = null;
                }
                JSONArray saveFilenamesArray = paramObject.optJSONArray("saveFilenames");
                ArrayList<String> saveFilenames;
                if (saveFilenamesArray != null) {
                    int filenameCount = saveFilenamesArray.length();
                    saveFilenames = new ArrayList<>(filenameCount);
                    for (int index = 0; index < filenameCount; index++) {
                        saveFilenames.add(saveFilenamesArray.getString(index));
                    }
                } else {
                    saveFilenames = null;
                }
                JSONArray altTextsArray = paramObject.optJSONArray("altTexts");
                ArrayList<String> altTexts;
                if (altTextsArray != null) {
                    int altTextCount = altTextsArray.length();
                    altTexts = new ArrayList<>(altTextCount);
                    for (int index = 0; index < altTextCount; index++) {
                        // The isNull check stores a JSON null element as a Java null instead of
                        // reading it through getString.
                        altTexts.add(altTextsArray.isNull(index) ? null : altTextsArray.getString(index));
                    }
                } else {
                    altTexts = null;
                }
                // The parsed fields are stored on the view model; this is the param that later
                // steps and onSaveInstanceState read.
                vm.param = new ImageViewerParam(urls, previewUrls, browseUrl, selectedIndex, mediaEntities,
                        videoEntities, saveFilenames, altTexts);
                if (BuildInfo.isDebug()) {
                    String tag = vmLogger.getTag();
                    LogPrinter.log(tag, CallerInfo.describe(), " : ", "param: " + vm.getParam());
                }
            } else {
                // In this branch the whole data URI string becomes the single URL of the param.
                Uri data = intent.getData();
                // With neither the extra nor a data URI there is nothing to show: log the error,
                // toast, finish, and return so nothing below runs.
                if (data == null) {
                    getLogger().error("Invalid images: no urls");
                    Toast.makeText(this, "Invalid images", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                String url = data.toString();
                vm.param = new ImageViewerParam(url);
                if (BuildInfo.isDebug()) {
                    String tag = vmLogger.getTag();
                    LogPrinter.log(tag, CallerInfo.describe(), " : ",
                            "\u5916\u90e8\u30a2\u30d7\u30ea\u304b\u3089\u958b\u3044\u305f\u30d1\u30bf\u30fc\u30f3: "
                            + vm.getParam());
                }
            }

            int selectedIndex;
            // After recreation, the param has just been rebuilt from the intent, but the index
            // comes from the saved bundle. getInt returns 0 if the key is absent.
            if (savedInstanceState != null) {
                Logger log = getLogger();
                if (BuildInfo.isDebug()) {
                    String tag = log.getTag();
                    LogPrinter.log(tag, CallerInfo.describe(), " : \u30c7\u30fc\u30bf\u5fa9\u5143");
                }
                selectedIndex = savedInstanceState.getInt("VISIBLE_IMAGE_INDEX");
            } else {
                Logger log = getLogger();
                if (BuildInfo.isDebug()) {
                    String tag = log.getTag();
                    LogPrinter.log(tag, CallerInfo.describe(), " : \u30c7\u30fc\u30bf\u53d6\u5f97");
                }
                selectedIndex = getViewModel().getParam().selectedIndex;
            }

            // 選択画像が有効かチェックする
            getLogger().debug(new IndexLogMessage(selectedIndex, (byte) 0));
            // An index at or past the URL count closes the activity. For example, index 3 with 3
            // URLs is rejected.
            // A negative index (e.g. -1 from an indexOf that found nothing) is rejected the same way,
            // as the pager cannot show it.
            if (selectedIndex < 0 || selectedIndex >= getViewModel().getParam().urls.length) {
                // Logs both the rejected index and the URL count before closing.
                getLogger().error("Invalid image index: index[" + selectedIndex + "], length["
                        + getViewModel().getParam().urls.length + "]");
                Toast.makeText(this, "Invalid image index", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Reached only with a valid index.
            getLogger().info("\u753b\u50cf\u30d3\u30e5\u30fc\u30a2\u3067\u8868\u793a");

            // Composeとの結合
            ImageViewerParam state = getViewModel().getParam();
            List<MediaEntity> mediaEntities = state.mediaEntities;
            // Arrays.asList wraps the array in a fixed-size list view rather than a growable list.
            List urlList = Arrays.asList(state.urls);
            String[] previewUrls = state.previewUrls;
            List previewList = previewUrls != null ? Arrays.asList(previewUrls) : null;
            List<VideoEntity> videoEntities = state.videoEntities;
            ArrayList<String> videoUrls;
            // Builds one URL per video entry, in order. An entry that is null, or has no
            // max-bitrate variant, contributes null, so the list size always equals the number of
            // entries.
            if (videoEntities != null) {
                int videoCount = videoEntities.size();
                videoUrls = new ArrayList<>(videoCount);
                for (VideoEntity videoEntity : videoEntities) {
                    VideoVariant maxBitrateVariant;
                    String videoUrl;
                    if (videoEntity != null && (maxBitrateVariant = videoEntity.maxBitrateVariant) != null) {
                        videoUrl = maxBitrateVariant.url;
                    } else {
                        videoUrl = null;
                    }
                    videoUrls.add(videoUrl);
                }
            } else {
                videoUrls = null;
            }
            String browseUrl = state.browseUrl;
            List saveFilenames = state.saveFilenames;
            ArrayList altTexts = state.altTexts;
            // An explicit altTexts list wins even when it is empty. For example, "altTexts": []
            // stays an empty list and the media entries are not consulted.
            if (altTexts == null) {
                // 代替テキスト未指定ならメディア情報から取り出す
                if (mediaEntities != null) {
                    int mediaCount = mediaEntities.size();
                    altTexts = new ArrayList<>(mediaCount);
                    for (MediaEntity mediaEntity : mediaEntities) {
                        altTexts.add(mediaEntity.extAltText);
                    }
                } else {
                    altTexts = null;
                }
            }
            ArrayList<Object> mediaTypes;
            // mediaTypes holds the type value of each media entry, in the same order as
            // mediaEntities; it is null when there are no media entries.
            if (mediaEntities != null) {
                int mediaCount = mediaEntities.size();
                mediaTypes = new ArrayList<>(mediaCount);
                for (MediaEntity mediaEntity : mediaEntities) {
                    mediaTypes.add(mediaEntity.type.value);
                }
            } else {
                mediaTypes = null;
            }
            // The index passed here is the one validated above, which may come from saved state
            // rather than from the param.
            ImageViewerProps props = new ImageViewerProps(urlList, previewList, videoUrls, browseUrl, selectedIndex,
                    saveFilenames, altTexts, mediaTypes, null);
            // The same controller instance is captured by the Compose content and is then given
            // the props after setContentView has attached the view.
            ImageViewerController controller = new ImageViewerController();
            ComposeView composeView = new ComposeView(this);
            ImageViewerContent content = new ImageViewerContent(controller, this, state, (byte) 0);
            composeView.setContent((Function2) ComposableLambdaKt.composableLambdaInstance(-1803016802, true, content));
            setContentView(composeView);
            controller.setProps(props);
        } catch (Throwable e) {
            // sneakyThrow never returns normally; the throw keyword only tells the compiler that
            // this path ends.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The superclass saves its own state first; the index is then added to the same bundle.
        super.onSaveInstanceState(outState);
        Logger log = getLogger();
        if (BuildInfo.isDebug()) {
            String tag = log.getTag();
            LogPrinter.log(tag, CallerInfo.describe(), " : \u30c7\u30fc\u30bf\u4fdd\u5b58");
        }
        // Uses the key that onCreate reads on restore. The value stored is the param's
        // selectedIndex.
        outState.putInt("VISIBLE_IMAGE_INDEX", getViewModel().getParam().selectedIndex);
    }

    public final Logger getLogger() {
        // The first call creates the logger through the lazy; later calls return the same
        // instance.
        return (Logger) logger.getValue();
    }

    public final ImageViewerViewModel getViewModel() {
        // The first call creates or fetches the view model through ViewModelLazy; later calls
        // return the same instance.
        return (ImageViewerViewModel) viewModel.getValue();
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so no ClassCastException occurs, and
        // the original throwable propagates as it is.
        throw (T) thrown;
    }
}
