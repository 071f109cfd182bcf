package com.socdm.d.adgeneration.rewardedad;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The rewarded ad front's show rejection (id 0): tells the show listener that the manager refused
 * the ad's show.
 */
public final class ShowRejectedCallback implements Function1<ADGRewardedAdError, Unit> {
    private final ADGRewardedAdShowListener listener;
    private final ADGRewardedAd ad;
    private final byte id;

    public ShowRejectedCallback(ADGRewardedAdShowListener listener, ADGRewardedAd ad, byte id) {
        this.listener = listener;
        this.ad = ad;
        this.id = id;
    }

    @Override
    public Unit invoke(ADGRewardedAdError error) {
        if (id != 0) {
            throw new IllegalStateException("ShowRejectedCallback id " + id);
        }
        return ADGRewardedAd.notifyShowFailed(listener, ad, error);
    }
}
