/*
 * Builder drops every argument it is given, unlike UMP, which keeps the geography and the test
 * device ids.
 */
package com.google.android.ump;

import android.content.Context;

/** Stand-in (see UserMessagingPlatform): where to pretend the device is, and the test devices. */
public final class ConsentDebugSettings {
    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
    }

    ConsentDebugSettings() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            return this;
        }

        public Builder addTestDeviceHashedId(String id) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
