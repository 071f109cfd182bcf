/*
 * Pairs an ad id with its registry. The factory passes both strings to g.a before constructing,
 * while the public constructor stores them without those calls.
 */
package com.iab.omid.library.supershipjp.adsession;

import com.iab.omid.library.supershipjp.utils.g;

public final class UniversalAdId {

    public final String b;
    public final String a;

    public UniversalAdId(String adId, String registry) {
        this.b = adId;
        this.a = registry;
    }

    public static UniversalAdId createUniversalAdId(String adId, String registry) {
        g.a(adId, "UniversalADID is null or empty");
        g.a(registry, "UniversalADID registry is null or empty");
        return new UniversalAdId(adId, registry);
    }

    /**
     * Joins id and registry with "; ", for example "abc; reg".
     */
    @Override
    public String toString() {
        return b + "; " + a;
    }
}
