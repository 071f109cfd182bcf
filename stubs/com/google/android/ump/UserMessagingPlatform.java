package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform (not served here; the consent service is not
 * rebuilt): the app's consent requests are answered on the main thread that no consent form is
 * needed.
 */
public final class UserMessagingPlatform {
    private static ConsentInformation information;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null) {
            information = new ConsentInformation();
        }
        return information;
    }
}
