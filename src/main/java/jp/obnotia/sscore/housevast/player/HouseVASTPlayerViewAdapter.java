/*
 * Translates callbacks from a rewarded video ad view into house VAST player events and lifecycle
 * calls on a Host. Each listener method turns a view callback into an event passed to
 * Host.dispatch, and some also call the Host's hooks for prepare, complete, opt-out, close or
 * failure. The flags prepared, completed and skipped mean only the first prepared, completion and
 * skip callbacks emit their events, so repeated view callbacks don't duplicate tracking.
 * Millisecond values from the view are divided by 1000 to give seconds in events.
 */
package jp.obnotia.sscore.housevast.player;

import jp.obnotia.sscore.housevast.HouseVASTError;
import jp.obnotia.sscore.housevast.selection.HouseVASTEndCardSource;
import jp.obnotia.sscore.housevast.selection.HouseVASTRenderPlan;
import jp.obnotia.sscore.video.base.SSCorePlayerError;
import jp.obnotia.sscore.video.vamp.SSCoreVideoRewardedAdView;
import jp.obnotia.sscore.video.vamp.SSCoreVideoRewardedAdViewListener;

public final class HouseVASTPlayerViewAdapter implements SSCoreVideoRewardedAdViewListener {

    /**
     * Receives everything the adapter produces; isResuming also gates whether progress is
     * reported.
     */
    public interface Host {
        void dispatch(HouseVASTPlayerEvent event);

        void onPreparedByView();

        void onCompletedByView();

        void onOptOutOpenedByView();

        void closeByView();

        void failByView(HouseVASTError error);

        boolean isResuming();
    }

    @Deprecated
    public static final double MS_PER_SECOND = 1000.0;

    public final HouseVASTRenderPlan plan;
    public final boolean autoShowEndCard;
    public final Integer skipOffsetMs;
    public final Host host;
    /**
     * These flags are set by the first matching callback and never reset here, while muted follows
     * the latest mute callback and is copied into the Prepared event.
     */
    public boolean prepared;
    public boolean completed;
    public boolean skipped;
    public boolean muted;

    public HouseVASTPlayerViewAdapter(HouseVASTRenderPlan plan, boolean autoShowEndCard, Integer skipOffsetMs, Host host) {
        this.plan = plan;
        this.autoShowEndCard = autoShowEndCard;
        this.skipOffsetMs = skipOffsetMs;
        this.host = host;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void onLinkTextTapped(SSCoreVideoRewardedAdView view) {
        host.dispatch(new HouseVASTPlayerEvent.Click(HouseVASTClickKind.LINK_TEXT));
    }

    @Override
    public void onInstallButtonClicked(SSCoreVideoRewardedAdView view, String title, boolean appInstall) {
        // A PMP click is reported only when the plan has PMP data and its playback has a
        // click-through URL; otherwise the button counts as an install click.
        boolean pmpApplies = plan.getPmp() != null && plan.getPlayback().getClickThroughURL() != null;
        host.dispatch(new HouseVASTPlayerEvent.Click(pmpApplies ? HouseVASTClickKind.PMP : HouseVASTClickKind.INSTALL));
    }

    @Override
    public void onAdClicked(SSCoreVideoRewardedAdView view, String url) {
        host.dispatch(new HouseVASTPlayerEvent.Click(HouseVASTClickKind.VIDEO));
    }

    @Override
    public void onIMarkClicked(SSCoreVideoRewardedAdView view, String url) {
        // The opt-out hook runs after the click event has been dispatched.
        host.dispatch(new HouseVASTPlayerEvent.Click(HouseVASTClickKind.IMARK));
        host.onOptOutOpenedByView();
    }

    @Override
    public void onPrepared(SSCoreVideoRewardedAdView view, int durationMs) {
        if (!prepared) {
            prepared = true;
            // For example, durationMs 15500 gives 15.5 seconds. The host's prepared hook below
            // runs on every call, unlike this event.
            host.dispatch(new HouseVASTPlayerEvent.Prepared(durationMs / 1000.0, muted));
        }
        host.onPreparedByView();
    }

    @Override
    public boolean onCanSkip(SSCoreVideoRewardedAdView view) {
        // The shared context helper decides from the configured offset, the view's current
        // position and the view's adjusted offset.
        return HouseVASTPlayerContexts.INSTANCE.canSkip(
                skipOffsetMs,
                view.getCurrentMs(),
                view.getAdjustedSkipOffsetMs()
        );
    }

    @Override
    public void onSkipped(SSCoreVideoRewardedAdView view) {
        if (skipped) {
            return;
        }
        skipped = true;
        host.dispatch(HouseVASTPlayerEvent.Skipped.INSTANCE);
    }

    @Override
    public void onProgress(SSCoreVideoRewardedAdView view, int currentMs, int durationMs) {
        // Progress is reported only while the host is resuming and playback hasn't completed, so
        // progress callbacks after completion are dropped.
        if (host.isResuming() && !completed) {
            host.dispatch(new HouseVASTPlayerEvent.Progress(currentMs / 1000.0, durationMs / 1000.0));
        }
    }

    @Override
    public void onCompleted(SSCoreVideoRewardedAdView view) {
        if (completed) {
            return;
        }
        // The flag is set before the host hook and the events, so any later completion call
        // returns early.
        completed = true;
        host.onCompletedByView();
        host.dispatch(new HouseVASTPlayerEvent.EndPlayback(view.getDurationMs() / 1000.0));
        HouseVASTEndCardSource.Image endCard = plan.getEndCardImage();
        // The image end card is shown here only when no web view end card is configured.
        if (plan.getEndCardWebViewURL() == null && endCard != null && autoShowEndCard) {
            host.dispatch(new HouseVASTPlayerEvent.ShowEndCard(endCard));
        }
    }

    @Override
    public void onMuteStateChanged(SSCoreVideoRewardedAdView view, boolean mute) {
        this.muted = mute;
        host.dispatch(new HouseVASTPlayerEvent.Mute(mute));
    }

    @Override
    public void onBuffering(SSCoreVideoRewardedAdView view, int bufferState) {
        // A null result dispatches nothing; otherwise the Boolean becomes the buffering-started
        // flag of the event.
        Boolean started = HouseVASTPlayerContexts.INSTANCE.bufferingStarted(
                view.getCurrentMs(),
                view.getDurationMs(),
                bufferState
        );
        if (started == null) {
            return;
        }
        host.dispatch(new HouseVASTPlayerEvent.Buffering(started));
    }

    @Override
    public void onEndCardWebViewShown(SSCoreVideoRewardedAdView view) {
        String endCardURL = plan.getEndCardWebViewURL();
        // The web view end card is announced only when the plan has a web view URL.
        if (endCardURL != null) {
            host.dispatch(new HouseVASTPlayerEvent.ShowEndCard(new HouseVASTEndCardSource.WebView(endCardURL)));
        }
    }

    @Override
    public void onClosed(SSCoreVideoRewardedAdView view) {
        host.closeByView();
    }

    @Override
    public void onError(SSCoreVideoRewardedAdView view, SSCorePlayerError error) {
        // The error is reduced to its numeric code, sent as "code=" followed by the value.
        host.failByView(new HouseVASTError.Playback("code=" + String.valueOf(error.getCode().getValue())));
    }

    public static final class Companion {
    }
}
