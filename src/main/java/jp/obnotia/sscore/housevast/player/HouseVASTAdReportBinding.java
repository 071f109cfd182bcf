/*
 * Connects the ad-report library to the player. The button listener opens the report view inside
 * the given container when the report button is clicked. The report listener relays the view's
 * open and close events to the two callbacks, supplies extra report parameters taken from the
 * session, and shows a short toast once a report is sent. Both anonymous listeners read the
 * constructor's fields only when a callback fires, so it does not matter that their field
 * initializers run before the constructor body assigns those fields.
 */
package jp.obnotia.sscore.housevast.player;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import jp.obnotia.sscore.adreport.SSCoreAdReport;
import jp.obnotia.sscore.adreport.SSCoreAdReportConfigException;
import jp.obnotia.sscore.adreport.SSCoreAdReportException;
import jp.obnotia.sscore.adreport.SSCoreAdReportListener;
import jp.obnotia.sscore.adreport.SSCoreAdditionalParameterKey;
import jp.obnotia.sscore.adreport.view.SSCoreAdReportButton;
import jp.obnotia.sscore.adreport.view.SSCoreAdReportView;
import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HouseVASTAdReportBinding {
    public final Activity activity;
    public final HouseVASTSession session;
    public final ViewGroup container;
    public final Function0<Unit> openedCallback;
    public final Function0<Unit> closedCallback;

    public HouseVASTAdReportBinding(Activity activity, HouseVASTSession session, ViewGroup container, Function0<Unit> openedCallback, Function0<Unit> closedCallback) {
        this.activity = activity;
        this.session = session;
        this.container = container;
        this.openedCallback = openedCallback;
        this.closedCallback = closedCallback;
    }

    public final SSCoreAdReportListener listener = new SSCoreAdReportListener() {
        @Override
        public void onOpenedAdReportView() {
            openedCallback.invoke();
        }

        @Override
        public void onSentAdReport(Optional<SSCoreAdReportException> error) {
            // Only the language part of the default locale is compared, so any "ja" locale,
            // whatever its region, gets the Japanese messages and every other language gets
            // English.
            boolean isJp = Objects.equals(Locale.getDefault().getLanguage(), "ja");
            String message;
            // A present error means the send failed; only a fixed line is logged, not the error's
            // details.
            if (error.isPresent()) {
                SSCoreLogger.DEFAULT.error("Failed to send the ad report.");
                message = isJp ? "送信失敗" : "Failed to send.";
            } else {
                message = isJp ? "送信完了" : "Successfully sent.";
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Optional<Map<SSCoreAdditionalParameterKey, String>> getAdditionalParametersForAdReport() {
                // Built again on each call from the session's current plan and its key's placement
                // ID; the result is always wrapped, never empty.
                Map<SSCoreAdditionalParameterKey, String> params = HouseVASTPlayerContexts.INSTANCE.adReportParameters(session.getPlan(), session.getKey().getPlacementID());
                return Optional.of(params);
        }

        @Override
        public void onClosedAdReportView(SSCoreAdReport adReport) {
            // The report may have no view; then nothing is removed, but the closed callback below
            // still runs.
            Optional<SSCoreAdReportView> view = adReport.adReportView();
            SSCoreAdReportView unpackedView = view.maybe();
            if (unpackedView != null) {
                ViewParent parent = unpackedView.getParent();
                // With no parent, or a parent that is not a ViewGroup, the view is left where it
                // is.
                ViewGroup group = (parent instanceof ViewGroup) ? (ViewGroup)parent : null;
                if (group != null) {
                    group.removeView(unpackedView);
                }
            }
            closedCallback.invoke();
        }
    };

    public final SSCoreAdReportButton.Listener buttonListener = new SSCoreAdReportButton.Listener() {
        @Override
        public void onClicked(SSCoreAdReport report) {
            // The report view is shown in the container passed to the constructor, scaled by the
            // display density, e.g. 2.0 on a 320 dpi screen.
            report.showAdReportView(activity, container, (float) activity.getResources().getDisplayMetrics().density);
        }

        @Override
        public void onConfigured(Result<SSCoreAdReportButton, SSCoreAdReportConfigException> result) {
            // A failed configuration is only logged; nothing here hides the button or retries.
            if (!result.isSuccess()) {
                SSCoreLogger.DEFAULT.error("Failed to show the ad report button.");
            }
        }
    };

    public final SSCoreAdReportButton.Listener getButtonListener() {
        return buttonListener;
    }

    public final SSCoreAdReportListener getListener() {
        return listener;
    }

}
