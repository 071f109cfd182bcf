/*
 * Pairs a log message with a map from sensitive data kind to privacy policy, and builds the
 * message text with the sensitive parts replaced. sanitized acts only on the URL kind: each match
 * of urlPattern is passed with its policy to SSCoreLogPrivacy.Companion.sanitize, and the result
 * is spliced back into the text.
 */
package jp.obnotia.sscore.logger;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SSCoreLog {

    public static final Companion Companion = new Companion(null);

    public static final Map<SSCoreLogSensitiveDataKind, SSCoreLogPrivacy> defaultPolicies;

    static {
        // One entry, URL mapped to Omitted, held in an immutable singleton map that is shared by
        // every instance built without explicit policies.
        defaultPolicies = Collections.singletonMap(
                SSCoreLogSensitiveDataKind.URL,
                new SSCoreLogPrivacy.Omitted()
        );
    }

    public final Object message;

    public final Map<SSCoreLogSensitiveDataKind, SSCoreLogPrivacy> policies;

    public final Object getMessage() {
        return message;
    }

    public final Map<SSCoreLogSensitiveDataKind, SSCoreLogPrivacy> getPolicies() {
        return policies;
    }

    public SSCoreLog(Object message) {
        // Mask 2 with null policies selects defaultPolicies, so URLs in a message built this way
        // get the Omitted policy.
        this(message, null, 2, null);
    }

    // mask の 2 ビットが立っている場合は既定のポリシーを使用します。
    public SSCoreLog(Object message, Map<SSCoreLogSensitiveDataKind, ? extends SSCoreLogPrivacy> policies, int mask, DefaultConstructorMarker marker) {
        this(message, (mask & 2) != 0 ? defaultPolicies : policies);
    }

    @SuppressWarnings("unchecked")
    public SSCoreLog(Object message, Map<SSCoreLogSensitiveDataKind, ? extends SSCoreLogPrivacy> policies) {
        this.message = message;
        this.policies = (Map<SSCoreLogSensitiveDataKind, SSCoreLogPrivacy>) policies;
    }

    public final String sanitized() {
        String message;
        Object o = this.message;
        // A null message, or one whose toString returns null, is treated as empty text.
        if (o != null && (message = o.toString()) != null) {
        } else {
            message = "";
        }
        String origin = message;
        SSCoreLogPrivacy urlPrivacy = policies.get(SSCoreLogSensitiveDataKind.URL);
        if (urlPrivacy != null) {
            Matcher matcher = urlPattern.matcher(origin);
            StringBuilder sanitized = new StringBuilder();
            int position = 0;
            boolean found = false;
            while (matcher.find()) {
                found = true;
                sanitized.append(origin, position, matcher.start());
                sanitized.append(SSCoreLogPrivacy.Companion.sanitize(matcher.group(), urlPrivacy));
                position = matcher.end();
            }
            // The tail after the last match is appended only when something matched; with no
            // match, or with no URL policy, the original string is returned.
            if (found) {
                sanitized.append(origin, position, origin.length());
                return sanitized.toString();
            }
        }
        return origin;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }

    public static final Pattern urlPattern = Pattern.compile(
            "https?://[\\x21-\\x7E&&[^)\\]]]+",
            Pattern.CASE_INSENSITIVE
    );
}
