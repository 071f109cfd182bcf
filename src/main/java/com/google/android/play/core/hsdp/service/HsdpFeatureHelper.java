/*
 * Decides whether an optional feature may be used by combining three checks. First, a flag check
 * is picked by the enum's ordinal. Second, the com.android.vending package must be installed,
 * enabled, trusted by its signatures and at or above a minimum version code. Third, some service
 * must resolve the intent from HsdpDeepLinkServiceFactory. The && chain short-circuits, so the
 * package-manager queries run only when the flag is on.
 */
package com.google.android.play.core.hsdp.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import unnamed.FeatureFlags;
import unnamed.SignatureSet;
import unnamed.SignatureVerifier;

public final class HsdpFeatureHelper {
  public static boolean isFeatureEnabled(Context context, HsdpFeature feature) {
    HsdpFeature serviceBasedHsdp = HsdpFeature.SERVICE_BASED_HSDP;
    boolean shouldAttemptServiceBasedHpoa;
    // The mapping goes by ordinal, not by constant name: 0 uses the service flag, 1 prewarm, 2
    // hpoa and 3 service-based hpoa, so reordering the enum changes which flag each feature reads.
    switch (feature.ordinal()) {
      case 0:
        shouldAttemptServiceBasedHpoa = shouldAttemptServiceBasedHsdp(context);
        break;
      case 1:
        shouldAttemptServiceBasedHpoa = shouldAttemptPrewarm(context);
        break;
      case 2:
        shouldAttemptServiceBasedHpoa = shouldAttemptHpoa(context);
        break;
      case 3:
        shouldAttemptServiceBasedHpoa = shouldAttemptServiceBasedHpoa(context);
        break;
      default:
        // Any ordinal beyond 3 throws instead of defaulting to false.
        throw new RuntimeException(null, null);
    }
    return shouldAttemptServiceBasedHpoa
        && isServiceBasedHsdpSupported(context)
        && isServiceAvailable(context);
  }

  private static boolean isServiceAvailable(Context context) {
    Intent intent = HsdpDeepLinkServiceFactory.createHsdpServiceIntent();
    List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(intent, 0);
    // A null or empty result both mean no installed service answers the intent.
    return resolveInfo != null && resolveInfo.isEmpty() == false;
  }

  private static boolean isServiceBasedHsdpSupported(Context context) {
    SignatureSet trustedSignatures = SignatureVerifier.trustedSignatures;
    // Version code of an enabled, correctly signed Play Store; 0 when missing or not trusted.
    int versionCode = 0;
    PackageInfo packageInfo = null;
    try {
      // GET_SIGNATURES is requested so that packageInfo.signatures is filled in for the isTrusted
      // check below.
      packageInfo = context.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      packageInfo = null;
    }
    if (packageInfo != null) {
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      // A disabled or untrusted package leaves versionCode at 0, exactly as a missing one does.
      if (applicationInfo != null
          && applicationInfo.enabled
          && SignatureVerifier.isTrusted(packageInfo.signatures)) {
        versionCode = packageInfo.versionCode;
      }
    }
    // A missing package (0) or a version code of 80511999 fails, and 80512000 or higher passes.
    return versionCode >= 80512000;
  }

  public static boolean shouldAttemptHpoa(Context context) {
    return FeatureFlags.isEnabled(context, "flag_enable_hpoa");
  }

  public static boolean shouldAttemptPrewarm(Context context) {
    return FeatureFlags.isEnabled(context, "flag_enable_hsdp_service_prewarm");
  }

  public static boolean shouldAttemptServiceBasedHpoa(Context context) {
    return FeatureFlags.isEnabled(context, "flag_enable_hpoa_in_hsdp_service");
  }

  public static boolean shouldAttemptServiceBasedHsdp(Context context) {
    return FeatureFlags.isEnabled(context, "flag_enable_hsdp_service");
  }

  /**
   * Private so the class is used only through its static checks.
   */
  private HsdpFeatureHelper() {}
}
