/*
 * Final settings for a HouseVAST ad: three required strings (an ad network name base, an opt-out
 * fallback URL and an ad report SDK version) plus an optional measurement provider and an optional
 * click-through interceptor. The shorter constructors pass fixed masks to the mask constructor.
 * That constructor nulls the optional parts marked by its bits and then calls the full
 * constructor, where the null checks happen.
 */
package jp.obnotia.sscore.housevast;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Configuration settings for the HouseVAST video ad.
 */
public final class SSCoreHouseVASTConfiguration {

    public final String adNetworkNameBase;

    public final String optOutFallbackURL;

    public final String adReportSDKVersion;

    public final SSCoreHouseVASTMeasurementProviding measurementProvider;

    public final SSCoreHouseVASTClickThroughIntercepting clickThroughInterceptor;

    /**
     * Only the three strings are checked: requireNonNull throws NullPointerException for a null
     * one before any field is set. The provider and interceptor may be null.
     */
    public SSCoreHouseVASTConfiguration(
            String adNetworkNameBase,
            String optOutFallbackURL,
            String adReportSDKVersion,
            SSCoreHouseVASTMeasurementProviding measurementProvider,
            SSCoreHouseVASTClickThroughIntercepting clickThroughInterceptor
    ) {
        Objects.requireNonNull(adNetworkNameBase);
        Objects.requireNonNull(optOutFallbackURL);
        Objects.requireNonNull(adReportSDKVersion);
        this.adNetworkNameBase = adNetworkNameBase;
        this.optOutFallbackURL = optOutFallbackURL;
        this.adReportSDKVersion = adReportSDKVersion;
        this.measurementProvider = measurementProvider;
        this.clickThroughInterceptor = clickThroughInterceptor;
    }

    public SSCoreHouseVASTConfiguration(
            String adNetworkNameBase,
            String optOutFallbackURL,
            String adReportSDKVersion,
            SSCoreHouseVASTMeasurementProviding measurementProvider
    ) {
        // Mask 16 is 0x10, which nulls the interceptor; the null passed for it already has that
        // effect.
        this(adNetworkNameBase, optOutFallbackURL, adReportSDKVersion, measurementProvider, null, 16, null);
    }

    public SSCoreHouseVASTConfiguration(
            String adNetworkNameBase,
            String optOutFallbackURL,
            String adReportSDKVersion
    ) {
        // Mask 24 is 8 plus 0x10, so both optional parts end up null.
        this(adNetworkNameBase, optOutFallbackURL, adReportSDKVersion, null, null, 24, null);
    }

    // Bits 8 and 0x10 of the mask drop the measurement provider and click-through interceptor.
    public SSCoreHouseVASTConfiguration(
            String adNetworkNameBase,
            String optOutFallbackURL,
            String adReportSDKVersion,
            SSCoreHouseVASTMeasurementProviding measurementProvider,
            SSCoreHouseVASTClickThroughIntercepting clickThroughInterceptor,
            int mask,
            DefaultConstructorMarker defaultConstructorMarker
    ) {
        // Every constructor path ends here, so the null checks apply to each of them.
        this(adNetworkNameBase, optOutFallbackURL, adReportSDKVersion,
                (mask & 8) != 0 ? null : measurementProvider,
                (mask & 0x10) != 0 ? null : clickThroughInterceptor);
    }

    public final String getAdNetworkNameBase() {
        return this.adNetworkNameBase;
    }

    public final String getAdReportSDKVersion() {
        return this.adReportSDKVersion;
    }

    public final SSCoreHouseVASTClickThroughIntercepting getClickThroughInterceptor() {
        return this.clickThroughInterceptor;
    }

    public final SSCoreHouseVASTMeasurementProviding getMeasurementProvider() {
        return this.measurementProvider;
    }

    public final String getOptOutFallbackURL() {
        return this.optOutFallbackURL;
    }
}
