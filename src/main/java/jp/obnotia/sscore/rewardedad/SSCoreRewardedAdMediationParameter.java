/*
 * Immutable bundle of placement, ad, consent and mode settings handed to a mediation's prepare
 * call. toDictionary flattens it into an ordered map. Optional fields are omitted when null, and
 * each three-state consent enum becomes a Boolean or is left out when unknown.
 */
package jp.obnotia.sscore.rewardedad;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.obnotia.sscore.adrequest.SSCoreChildDirected;
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent;
import jp.obnotia.sscore.userconsent.SSCoreUserConsentStatus;

import kotlin.NoWhenBranchMatchedException;

public final class SSCoreRewardedAdMediationParameter {
    public final String placementID;

    public final String adID;

    /**
     * Raw map type. The constructor stores the caller's map reference without copying it.
     */
    public final Map mediationParams;

    public final Map adParams;

    public final String vastXML;

    public final String landingURL;

    public final SSCoreUserConsentStatus consentStatus;

    public final SSCoreChildDirected childDirected;

    public final SSCoreUnderAgeOfConsent underAgeOfConsent;

    public final boolean testMode;

    public final boolean debugMode;

    public final String contentURL;

    public final String getPlacementID() {
        return this.placementID;
    }

    public final String getAdID() {
        return this.adID;
    }

    public final Map<String, Object> getMediationParams() {
        return this.mediationParams;
    }

    public final Map<String, Object> getAdParams() {
        return this.adParams;
    }

    public final String getVastXML() {
        return this.vastXML;
    }

    public final String getLandingURL() {
        return this.landingURL;
    }

    public final SSCoreUserConsentStatus getConsentStatus() {
        return this.consentStatus;
    }

    public final SSCoreChildDirected getChildDirected() {
        return this.childDirected;
    }

    public final SSCoreUnderAgeOfConsent getUnderAgeOfConsent() {
        return this.underAgeOfConsent;
    }

    public final boolean getTestMode() {
        return this.testMode;
    }

    public final boolean getDebugMode() {
        return this.debugMode;
    }

    public final String getContentUrl() {
        return this.contentURL;
    }

    /**
     * Stores every argument as given, with no validation or copying. The three enum arguments must
     * be non-null for toDictionary to work.
     */
    public SSCoreRewardedAdMediationParameter(String placementID, String adID, Map<String, ? extends Object> mediationParams, Map<String, ? extends Object> adParams, String vastXML, String landingURL, SSCoreUserConsentStatus consentStatus, SSCoreChildDirected childDirected, SSCoreUnderAgeOfConsent underAgeOfConsent, boolean testMode, boolean debugMode, String contentURL) { super(); this.placementID = placementID; this.adID = adID; this.mediationParams = mediationParams; this.adParams = adParams; this.vastXML = vastXML; this.landingURL = landingURL; this.consentStatus = consentStatus; this.childDirected = childDirected; this.underAgeOfConsent = underAgeOfConsent; this.testMode = testMode; this.debugMode = debugMode; this.contentURL = contentURL; }

    /**
     * Same as the full constructor with contentURL left null.
     */
    public SSCoreRewardedAdMediationParameter(String placementID, String adID, Map<String, ? extends Object> mediationParams, Map<String, ? extends Object> adParams, String vastXML, String landingURL, SSCoreUserConsentStatus consentStatus, SSCoreChildDirected childDirected, SSCoreUnderAgeOfConsent underAgeOfConsent, boolean testMode, boolean debugMode) { this(placementID, adID, mediationParams, adParams, vastXML, landingURL, consentStatus, childDirected, underAgeOfConsent, testMode, debugMode, null); }

    /**
     * LinkedHashMap keeps keys in insertion order. placementID is always written, even when null,
     * while the later optional keys appear only when non-null. Example: ACCEPTED, childDirected
     * UNKNOWN and NOT_CHILD_APPROPRIATE produce hasUserConsent true, no childDirected key and
     * underAgeOfConsent false.
     */
    public final Map<String, Object> toDictionary() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("placementID", this.placementID);
        String adID = this.adID;
        if (adID != null) {
            map.put("adID", adID);
        }
        Map<String, Object> mediationParams = this.mediationParams;
        if (mediationParams != null) {
            // Inserted by reference, so changes to the original map show up in the returned
            // dictionary.
            map.put("mediationParams", mediationParams);
        }
        Map<String, Object> adParams = this.adParams;
        if (adParams != null) {
            map.put("adParams", adParams);
        }
        String vastXML = this.vastXML;
        if (vastXML != null) {
            map.put("vastXML", vastXML);
        }
        String landingURL = this.landingURL;
        if (landingURL != null) {
            map.put("landingURL", landingURL);
        }
        Boolean hasUserConsent;
        SSCoreUserConsentStatus consentStatus = this.consentStatus;
        // A null status throws NullPointerException at the switch before any further keys are
        // added.
        switch (consentStatus) {
            case UNKNOWN:
                hasUserConsent = null;
                break;
            case ACCEPTED:
                hasUserConsent = true;
                break;
            case DENIED:
                hasUserConsent = false;
                break;
            default:
                // Reached only by a constant with no case above: no partial map is returned.
                throw new NoWhenBranchMatchedException();
        }
        // UNKNOWN maps to null here, so the key is omitted rather than stored as null.
        if (hasUserConsent != null) {
            map.put("hasUserConsent", hasUserConsent);
        }
        Boolean childDirected;
        switch (this.childDirected) {
            case UNKNOWN:
                childDirected = null;
                break;
            case YES:
                childDirected = true;
                break;
            case NO:
                childDirected = false;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        if (childDirected != null) {
            map.put("childDirected", childDirected);
        }
        Boolean underAgeOfConsent;
        switch (this.underAgeOfConsent) {
            case UNKNOWN:
                underAgeOfConsent = null;
                break;
            case CHILD_APPROPRIATE:
                underAgeOfConsent = true;
                break;
            case NOT_CHILD_APPROPRIATE:
                underAgeOfConsent = false;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        if (underAgeOfConsent != null) {
            map.put("underAgeOfConsent", underAgeOfConsent);
        }
        // Both mode flags are always present, unlike the optional keys above.
        map.put("testMode", this.testMode);
        map.put("debugMode", this.debugMode);
        String contentURL = this.contentURL;
        if (contentURL != null) {
            map.put("contentURL", contentURL);
        }
        return map;
    }
}
