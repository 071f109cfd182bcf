/*
 * Root view of the full-screen player. setTo builds it with a black background and makes it the
 * activity's content view, and the player view goes into an inner content layout. startMeasurement
 * creates an OM measurement session over that inner layout, registers the overlay controls as
 * obstructions, and attaches the session to the player session; it returns null if any step fails.
 * destroy strips the view tree recursively, recycling ImageView bitmaps and dropping backgrounds
 * and click listeners.
 */
package jp.obnotia.sscore.housevast.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;

import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementSession;
import jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement;
import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.video.base.SSCoreObstructionViewType;
import jp.obnotia.sscore.video.vamp.SSCoreVideoRewardedAdView;

public final class HouseVASTFullScreenContentView extends FrameLayout {
    public static final Companion Companion = new Companion();

    /**
     * Private, so instances come only from setTo, which also installs the view.
     */
    private HouseVASTFullScreenContentView(Activity activity) {
        super(activity);
        contentLayout = new FrameLayout(activity);
        // The layout holding the player is drawn into a hardware layer, and its descendants are
        // blocked from taking focus.
        contentLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        contentLayout.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // Multi-touch is not split across children, so later pointers go to the view that received
        // the first one.
        setMotionEventSplittingEnabled(false);
        setBackgroundColor(Color.BLACK);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public final FrameLayout contentLayout;

    /**
     * Returns the inner layout, not this view; it is the same layout the OM session is created
     * over.
     */
    public final FrameLayout getAdView() {
        return contentLayout;
    }

    public final void setPlayerView(View view) {
        // Each call adds another full-size child; earlier player views are not removed.
        contentLayout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * OM 計測セッションを開始します。開始できなかった場合は null を返します。
     */
    public final SSCoreHouseVASTMeasurementSession startMeasurement(HouseVASTSession session, SSCoreVideoRewardedAdView controller, boolean showCountDown) {
        SSCoreHouseVASTPreparedMeasurement prepared = session.getPreparedMeasurement();
        // Returns null without logging when nothing was prepared or the session is already
        // detached.
        if (prepared == null) {
            return null;
        }
        if (session.isDetached()) {
            return null;
        }

        SSCoreHouseVASTMeasurementSession measurement = null;
        try {
            // Created over the inner layout with the encoded session key. A throw is logged by
            // class name only and handled like a null result.
            measurement = prepared.makeSession(this.contentLayout, session.getKey().encode());
        } catch(RuntimeException e) {
            String simpleName = e.getClass().getSimpleName();
            SSCoreLogger.DEFAULT.error("The OM session threw while being created. (" + simpleName + ")");
        }

        if (measurement == null) {
            SSCoreLogger.DEFAULT.error("Can not create the OM session.");
            return null;
        } else {

            // Four overlay types are registered: the countdown view when showCountDown is true,
            // otherwise the close button, plus IMARK_BUTTON, the footer and the sound button.
            SSCoreObstructionViewType[] obstructionViewTypes = new SSCoreObstructionViewType[]{
                    (showCountDown ?
                            SSCoreObstructionViewType.COUNT_DOWN_VIEW :
                            SSCoreObstructionViewType.CLOSE_BUTTON
                    ),
                    SSCoreObstructionViewType.IMARK_BUTTON,
                    SSCoreObstructionViewType.FOOTER_VIEW,
                    SSCoreObstructionViewType.SOUND_BUTTON
            };
            for (SSCoreObstructionViewType obstructionViewType : Arrays.asList(obstructionViewTypes)) {
                View view = controller.getObstructionView(obstructionViewType);
                // Views the controller lacks are skipped, and a failed registration is logged and
                // skipped, so one bad view does not stop the rest.
                if (view != null) {
                    try {
                        measurement.registerObstruction(view, obstructionViewType);
                    } catch (RuntimeException e) {
                        String simpleName = e.getClass().getSimpleName();
                        SSCoreLogger.DEFAULT.error("Failed to register the OM obstruction. (" + simpleName + ")");
                    }
                }
            }

            // If the session refuses the measurement, it is finished here so it is not left open,
            // and null is returned as if creation had failed.
            if (!session.attachMeasurement(measurement)) {
                try {
                    measurement.finishMeasurement();
                } catch (RuntimeException e) {
                    String simpleName = e.getClass().getSimpleName();
                    SSCoreLogger.DEFAULT.error("Failed to finish the OM session. (" + simpleName + ")");
                }

                return null;
            }
            return measurement;
        }
    }

    public final void destroy() {
        // Afterwards the view has no children, and bitmaps shown in its ImageViews are recycled,
        // so any other holder of those bitmaps can no longer draw them.
        Companion.clearChildren(this);
    }

    public static final class Companion {
        private Companion() {}

        // 子ビューを再帰的に解放して取り除きます。
        private static void clearChildren(ViewGroup viewgroup) {
            // The count is read once before the loop; the loop only clears children and removes
            // them all at the end, so the indices stay valid.
            int childCount = viewgroup.getChildCount();
                int i = 0;
                while (true) {
                    if (i >= childCount) {
                        break;
                    }

                    View child = viewgroup.getChildAt(i);
                    // Nested groups are cleared depth-first before their own background and
                    // listeners are reset; an ImageView's bitmap is recycled only when its
                    // drawable is a BitmapDrawable.
                    if (child instanceof ViewGroup) {
                        clearChildren((ViewGroup)child);
                    } else if (child instanceof ImageView) {
                        ImageView image = (ImageView)child;
                        Drawable drawable = image.getDrawable();
                        BitmapDrawable bitmapDrawable = null;
                        if (drawable instanceof BitmapDrawable) {
                            bitmapDrawable = (BitmapDrawable)drawable;
                        }

                        if (bitmapDrawable != null) {
                            Bitmap bitmap = bitmapDrawable.getBitmap();
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }

                        image.setImageDrawable(null);
                    }

                    child.setBackground(null);
                    child.setOnClickListener(null);
                    child.setOnLongClickListener(null);
                    i++;
                }
            viewgroup.removeAllViews();
        }

        /**
         * ナビゲーションバーを隠します。
         */
        public static void hideNavigationBar(Activity activity) {
            // Hides the navigation and status bars; with the sticky immersive flag, a swipe shows
            // them briefly and they hide again on their own.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }

        /**
         *  HouseVASTFullScreenContentView を作成し、アクティビティのコンテンツビューに設定します。
         */
        public static HouseVASTFullScreenContentView setTo(Activity activity) {
            HouseVASTFullScreenContentView result = new HouseVASTFullScreenContentView(activity);
            // Replaces the activity's whole content with the new full-size instance.
            activity.setContentView(result, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));


            return result;
        }

    }

}
