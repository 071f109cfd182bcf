/*
 * Carries the four identifiers of a served ad (creative, network, DSP and seat) as final fields
 * with getters, copied from an SSCoreRewardedAdResult.
 */
package jp.obnotia.sscore.housevast;

import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SSCoreHouseVASTAdParameters {

    public static final Companion Companion = new Companion(null);

    /**
     * ad creative id
     */
    public final String crid;

    /**
     * ad network id
     */
    public final String adnwid;

    /**
     * dsp id
     */
    public final String dspid;

    /**
     * seat id
     */
    public final String seat;

    public SSCoreHouseVASTAdParameters(String crid,
                                       String adnwid,
                                       String dspid,
                                       String seat) {
        this.crid = crid;
        this.adnwid = adnwid;
        this.dspid = dspid;
        this.seat = seat;
    }

    public final String getAdnwid() {
        return this.adnwid;
    }

    public final String getCrid() {
        return this.crid;
    }

    public final String getDspid() {
        return this.dspid;
    }

    public final String getSeat() {
        return this.seat;
    }

    /**
     * Forwards to the shared Companion instance, so both entry points give the same result.
     */
    public static final SSCoreHouseVASTAdParameters from(SSCoreRewardedAdResult result) {
        return Companion.from(result);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }

        /**
         * Copies the four ids straight from the result's getters with no checks, so null or empty
         * values pass through unchanged; a null result throws NullPointerException.
         */
        public final SSCoreHouseVASTAdParameters from(SSCoreRewardedAdResult result) {
            return new SSCoreHouseVASTAdParameters(result.getCrid(), result.getAdnwid(), result.getDspid(), result.getSeat());
        }
    }

}
