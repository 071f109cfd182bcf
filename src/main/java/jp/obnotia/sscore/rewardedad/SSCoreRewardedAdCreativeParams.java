/*
 * Parses a creative's parameter map into typed fields: a trimmed landing URL, a mediation entry, a
 * viewability map and a list of beacon URLs. Nested values first go through Companion.mapField,
 * which accepts a map or a JSON string, and then the Mediation and Notifications parsers read
 * them. Each nested parser returns null for null input. A missing or unusable key therefore leaves
 * its field null instead of failing the whole parse.
 */
package jp.obnotia.sscore.rewardedad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class SSCoreRewardedAdCreativeParams {

    public static final class Mediation {
        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {}

            /**
             * Returns null for a null map. Otherwise it reads "type", "class", "adid" and "param",
             * and never throws on wrong types. A non-number type becomes 0 and a number is
             * truncated by intValue, so 2.9 becomes 2. Non-string class or adid values become
             * null. param may be a nested map or a JSON string.
             */
            public final Mediation fromDictionary(Map<String, ? extends Object> value) {
                if (value == null) {
                    return null;
                }
                Object typeValue = value.get("type");
                int type = typeValue instanceof Number ? ((Number) typeValue).intValue() : 0;
                Object classValue = value.get("class");
                String className = classValue instanceof String ? (String) classValue : null;
                Object adIDValue = value.get("adid");
                String adID = adIDValue instanceof String ? (String) adIDValue : null;
                return new Mediation(type, className, adID, SSCoreRewardedAdCreativeParams.Companion.mapField(value.get("param")));
            }
        }
        public static final Mediation.Companion Companion = new Mediation.Companion(null);

        public final int type;

        public final String className;

        public final String adID;

        /**
         * May be null when "param" was absent, was neither a map nor a string, or could not be
         * turned into a map.
         */
        public final Map params;

        /**
         * Taken from the "className" key inside params. It is separate from className, which comes
         * from the top-level "class" key, and the two can differ.
         */
        public final String mediationClassName;

        public Mediation(int type, String className, String adID, Map<String, ? extends Object> params) {
            super();
            this.type = type;
            this.className = className;
            this.adID = adID;
            this.params = params;
            // A null params map, or a non-string "className" value, leaves this null.
            Object value = params == null ? null : params.get("className");
            this.mediationClassName = value instanceof String ? (String) value : null;
        }

        public final int getType() {
            return this.type;
        }

        public final String getClassName() {
            return this.className;
        }

        public final String getAdID() {
            return this.adID;
        }

        public final Map<String, Object> getParams() {
            return this.params;
        }

        public final String getMediationClassName() {
            return this.mediationClassName;
        }
    }

    public static final class Notifications {
        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {}

            /**
             * Returns null for a null map. Otherwise it never returns null beacons: a missing or
             * non-list "beacon" value yields an empty list. Non-string elements are dropped before
             * the http prefix test. For example, a list holding a string starting with "http", the
             * number 5 and a string starting with "ftp" yields only the first string.
             */
            public final Notifications fromDictionary(Map<String, ? extends Object> value) {
                if (value == null) {
                    return null;
                }
                Object v = value.get("beacon");
                List<Object> list;
                if (v instanceof List) {
                    list = (List<Object>) v;
                } else {
                    list = null;
                }
                List<String> filtered;
                if (list == null) {
                    // Gives callers an empty list rather than null when no usable beacon list
                    // exists.
                    filtered = EmptyList.INSTANCE;
                } else {
                    List<String> urls = new ArrayList<String>();
                    for (Object o : list) {
                        if (o instanceof String) {
                            urls.add((String) o);
                        }
                    }
                    // Only beacons starting with "http" are kept.
                    filtered = new ArrayList<String>();
                    for (String url : urls) {
                        if (url.startsWith("http")) {
                            filtered.add(url);
                        }
                    }
                }
                return new Notifications(filtered);
            }
        }

        public static final Companion Companion = new Companion(null);

        public final List<String> beaconURLs;

        public Notifications(List<String> beaconURLs) {
            super();
            this.beaconURLs = beaconURLs;
        }

        public final List<String> getBeaconURLs() {
            return this.beaconURLs;
        }
    }

    public static final Companion Companion = new Companion(null);

    public final String actualLandingURL;

    public final Mediation mediation;

    public final Map<String, Object> viewability;

    public final Notifications notifications;

    public final String getActualLandingURL() {
        return this.actualLandingURL;
    }

    public final Mediation getMediation() {
        return this.mediation;
    }

    public final Map<String, Object> getViewability() {
        return this.viewability;
    }

    public final Notifications getNotifications() {
        return this.notifications;
    }

    /**
     * params must not be null, because get is called on it directly. Each key is optional; a wrong
     * type or a missing key yields a null field.
     */
    public SSCoreRewardedAdCreativeParams(Map<String, ? extends Object> params) {
        super();
        Object value = params.get("actual_landing_page");
        String text = value instanceof String ? (String) value : null;
        String actualLandingURL = null;
        if (text != null) {
            String trimmed = StringsKt.trim((CharSequence) text).toString();
            // Surrounding whitespace is stripped, and a blank result counts as absent. For
            // example, "  x  " is stored as "x" and "   " is stored as null.
            actualLandingURL = trimmed.length() == 0 ? null : trimmed;
        }
        this.actualLandingURL = actualLandingURL;
        // mapField yields null for a missing or unsupported value, and fromDictionary then returns
        // null. So mediation is null rather than an object with default values.
        this.mediation = Mediation.Companion.fromDictionary(Companion.mapField(params.get("mediation")));
        this.viewability = Companion.mapField(params.get("viewability"));
        this.notifications = Notifications.Companion.fromDictionary(Companion.mapField(params.get("notifications")));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}

        // Accepts either a map or a JSON string holding an object.
        public final Map<String, Object> mapField(Object value) {
            if (value instanceof Map) {
                // Kotlin's toMap builds a new read-only map, so later changes to the source map do
                // not show through this field.
                return MapsKt.toMap((Map<String, Object>) value);
            } else if (value instanceof String) {
                return RewardedAdJsonSupportKt.parseJsonStringToMap((String) value);
            } else {
                // Any other type, including null, means the field is absent.
                return null;
            }
        }
    }
}
