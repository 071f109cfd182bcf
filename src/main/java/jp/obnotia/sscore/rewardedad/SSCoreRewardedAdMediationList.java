/*
 * Ordered list of mediations with a cursor that tracks the one being tried. advance,
 * advanceToNextVASTMediation and advanceOnTimeout move the cursor, and currentMediation and
 * hasNext read it without ever throwing on out-of-range positions. The other methods gather
 * response info, network names and debug strings from the whole list.
 */
package jp.obnotia.sscore.rewardedad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class SSCoreRewardedAdMediationList {
    /**
     * Copied from the constructor argument with toList, so later changes to the caller's list do
     * not affect it.
     */
    public final List<SSCoreRewardedAdMediation> mediations;

    /**
     * Starts at 0 and is public and unchecked. advance can push it past the end, after which
     * currentMediation returns null.
     */
    public int cursor;

    public final List<SSCoreRewardedAdMediation> getMediations() {
        return this.mediations;
    }

    public SSCoreRewardedAdMediationList(List<? extends SSCoreRewardedAdMediation> mediations) {
        super();
        this.mediations = CollectionsKt.toList(mediations);
    }

    public final int currentCursor() {
        return this.cursor;
    }

    public final void advance() {
        this.cursor++;
    }

    // Moves the cursor to the next VAST mediation, or past the end when there is none.
    public final void advanceToNextVASTMediation() {
        // The search starts after the current position, so the current entry is never chosen
        // again. Example: with four entries, cursor 0 and only index 3 being VAST, indexes 1 and 2
        // are skipped and cursor becomes 3. With no VAST entry, cursor becomes 4, the size.
        int index = this.cursor + 1;
        int size = this.mediations.size();
        while (index < size) {
            if (this.mediations.get(index).isVASTAd()) {
                this.cursor = index;
                return;
            }
            index++;
        }
        this.cursor = this.mediations.size();
    }

    /**
     * Does nothing when the cursor is out of range. Any fallback action other than the two handled
     * below leaves the cursor where it is.
     */
    public final void advanceOnTimeout() {
        SSCoreRewardedAdMediation mediation = this.currentMediation();
        if (mediation == null) {
            return;
        }
        SSCoreRewardedAdMediationTimeoutFallbackAction action = mediation.getTimeoutFallbackAction();
        if (action == SSCoreRewardedAdMediationTimeoutFallbackAction.ADVANCE_TO_NEXT_AD_NETWORK) {
            this.advance();
        } else if (action == SSCoreRewardedAdMediationTimeoutFallbackAction.ADVANCE_TO_NEXT_VAST) {
            this.advanceToNextVASTMediation();
        }
    }

    public final SSCoreRewardedAdMediation currentMediation() {
        int cursor = this.cursor;
        // Covers both a negative cursor and one moved past the end by advance or by a failed VAST
        // search.
        if (cursor < 0 || cursor >= this.mediations.size()) {
            return null;
        }
        return this.mediations.get(this.cursor);
    }

    /**
     * Skips mediations whose response info is null and keeps list order, so indexes here need not
     * match mediation indexes.
     */
    public final List<SSCoreRewardedAdMediationResponseInfo> responseInfos() {
        List<SSCoreRewardedAdMediation> list = this.mediations;
        List<SSCoreRewardedAdMediationResponseInfo> destination = new ArrayList<>();
        for (SSCoreRewardedAdMediation element : list) {
            SSCoreRewardedAdMediationResponseInfo responseInfo = element.getResponseInfo();
            if (responseInfo != null) {
                destination.add(responseInfo);
            }
        }
        return destination;
    }

    public final String currentAdNetworkName() {
        SSCoreRewardedAdMediation mediation = this.currentMediation();
        SSCoreRewardedAdMediationResponseInfo responseInfo = mediation == null ? null : mediation.getResponseInfo();
        return responseInfo == null ? null : responseInfo.getAdNetworkName();
    }

    /**
     * Applies the same null filter as responseInfos and then maps each entry to its network name.
     */
    public final List<String> adNetworkNames() {
        List<SSCoreRewardedAdMediation> list = this.mediations;
        List<SSCoreRewardedAdMediationResponseInfo> destination = new ArrayList<>();
        for (SSCoreRewardedAdMediation element : list) {
            SSCoreRewardedAdMediationResponseInfo responseInfo = element.getResponseInfo();
            if (responseInfo != null) {
                destination.add(responseInfo);
            }
        }
        List<String> names = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(destination, 10));
        for (SSCoreRewardedAdMediationResponseInfo item : destination) {
            names.add(item.getAdNetworkName());
        }
        return names;
    }

    public final boolean hasNext() {
        int next = this.cursor + 1;
        // Checks the position after the cursor. With three entries, cursor 1 gives true and cursor
        // 2 gives false. A cursor of -5 gives false through the lower bound.
        return next >= 0 && next < this.mediations.size();
    }

    public final Map<String, Object> debugInfo() {
        List<SSCoreRewardedAdMediation> list = this.mediations;
        List<Object> destination = new ArrayList<Object>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (SSCoreRewardedAdMediation item : list) {
            destination.add(item.toString());
        }
        // Collections.singletonMap returns an immutable one-entry map whose "ads" list holds each
        // mediation's toString in order.
        return Collections.singletonMap("ads", destination);
    }
}
