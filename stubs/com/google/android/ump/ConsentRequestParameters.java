/*
 * Builder drops both settings, which UMP keeps for the request.
 */
package com.google.android.ump;

/** Stand-in (see UserMessagingPlatform): the parameters of a consent request. */
public final class ConsentRequestParameters {
    ConsentRequestParameters() {
    }

    public static final class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
