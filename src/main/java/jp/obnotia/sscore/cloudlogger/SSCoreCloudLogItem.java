/*
 * Collects a rewarded ad's log fields in one insertion-ordered map keyed by field name. The
 * constructor puts rewardKey and appId, each setter puts one or two keys, and getValues gives the
 * logger the map itself. The three getters read values back by casting the stored object to the
 * type their setter stores.
 */
package jp.obnotia.sscore.cloudlogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.obnotia.sscore.adrequest.SSCoreChildDirected;
import jp.obnotia.sscore.rewardedad.SSCoreRewardKey;
import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent;
import jp.obnotia.sscore.userconsent.SSCoreUserConsentStatus;

/**
 * One cloud log entry of a rewarded ad: the app's user and app, the ad and its state, the network,
 * the event and its timing; each value by its name, in the order set.
 */
public final class SSCoreCloudLogItem {
    /**
     * LinkedHashMap keeps the order in which keys were first put. Setting a key again replaces its
     * value but keeps its place, and null values are stored as entries.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public SSCoreCloudLogItem(SSCoreRewardKey rewardKey, String appId) {
        // A null reward key is stored as a null value rather than skipped, so the rewardKey entry
        // exists from construction onward.
        values.put("rewardKey", rewardKey == null ? null : rewardKey.getValue());
        values.put("appId", appId);
    }

    /**
     * This returns the backing map, not a copy, so a change made through it changes this item.
     */
    public Map<String, Object> getValues() { return values; }

    public void setAdId(String adId) { values.put("adId", adId); }
    public void setState(String state) { values.put("state", state); }
    public void setSequenceId(String sequenceId) { values.put("sequenceId", sequenceId); }
    /**
     * Returns null when the key was never put. Otherwise the cast expects the type that
     * setConsentStatus stores under this key.
     */
    public SSCoreUserConsentStatus getConsentStatus() { return (SSCoreUserConsentStatus) values.get("consentStatus"); }
    public void setConsentStatus(SSCoreUserConsentStatus status) { values.put("consentStatus", status); }
    public SSCoreChildDirected getChildDirected() { return (SSCoreChildDirected) values.get("childDirected"); }
    public void setChildDirected(SSCoreChildDirected childDirected) { values.put("childDirected", childDirected); }
    public SSCoreUnderAgeOfConsent getUnderAgeOfConsent() { return (SSCoreUnderAgeOfConsent) values.get("underAgeOfConsent"); }
    public void setUnderAgeOfConsent(SSCoreUnderAgeOfConsent underAge) { values.put("underAgeOfConsent", underAge); }
    public void setAdNetworkName(String name) { values.put("adNetworkName", name); }
    public void setAdNetworkVersion(String version) { values.put("adNetworkVersion", version); }
    public void setAdNetworkAdIdentifiers(List<String> ids) { values.put("adNetworkAdIdentifiers", ids); }
    public void setAdapterVersion(String version) { values.put("adapterVersion", version); }
    /**
     * Both keys are written together, so a null message still leaves an errorMessage entry with a
     * null value.
     */
    public void setError(String code, String message) { values.put("errorCode", code); values.put("errorMessage", message); }
    public void setAdNetworkErrorCode(String code) { values.put("adNetworkErrorCode", code); }
    public void setAdNetworkErrorMessage(String message) { values.put("adNetworkErrorMessage", message); }
    public void setListener(String listener) { values.put("listener", listener); }
    public void setAdNetworkList(String list) { values.put("adNetworkList", list); }
    public void setLoadSeconds(double seconds) { values.put("loadSeconds", seconds); }
    public void setShowSeconds(double seconds) { values.put("showSeconds", seconds); }
    /**
     * Stores what maybe() returns rather than the Optional itself, so the map holds a plain value.
     */
    public void setAdClicked(Optional<Boolean> clicked) { values.put("adClicked", clicked.maybe()); }
    public void setEvent(SSCoreCloudLogEvent event) { values.put("event", event); }

    @Override
    public String toString() { return values.toString(); }
}
