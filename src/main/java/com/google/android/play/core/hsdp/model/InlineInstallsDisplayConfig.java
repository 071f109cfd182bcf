/*
 * Holds the display target for inline installs, either a bottom-sheet config or an
 * engagement-panel config, built through the abstract Builder. The forBottomSheet and
 * forEngagementPanel factories each set one target and return whatever build produces. build runs
 * autoBuild first and then checks the result, so a config with both targets set is reported and
 * comes back as null rather than as an object.
 */
package com.google.android.play.core.hsdp.model;

import unnamed.ErrorReporter;

public abstract class InlineInstallsDisplayConfig {
  public abstract BottomSheetDisplayConfig bottomSheet();

  public abstract EngagementPanelDisplayConfig engagementPanel();

  public static Builder builder() {
    return new h();
  }

  public static InlineInstallsDisplayConfig forBottomSheet(BottomSheetDisplayConfig bottomSheet) {
    Builder builder = builder();
    builder.setBottomSheet(bottomSheet);
    return builder.build();
  }

  public static InlineInstallsDisplayConfig forEngagementPanel(
      EngagementPanelDisplayConfig engagementPanel) {
    Builder builder = builder();
    builder.setEngagementPanel(engagementPanel);
    return builder.build();
  }

  public static abstract class Builder {
    public abstract Builder setBottomSheet(BottomSheetDisplayConfig bottomSheet);

    public abstract Builder setEngagementPanel(EngagementPanelDisplayConfig engagementPanel);

    public abstract InlineInstallsDisplayConfig autoBuild();

    /**
     * Calling autoBuild directly skips this check, so code that needs the one-target rule must go
     * through build and be ready for a null result.
     */
    public InlineInstallsDisplayConfig build() {
      InlineInstallsDisplayConfig config = autoBuild();
      // Only one display target may be configured; an invalid config is reported and dropped.
      if (config.bottomSheet() != null && config.engagementPanel() != null) {
        ErrorReporter.report("InlineInstallsDisplayConfig cannot configure both bottomSheet and engagementPanel.");
        return null;
      }
      return config;
    }
  }
}
