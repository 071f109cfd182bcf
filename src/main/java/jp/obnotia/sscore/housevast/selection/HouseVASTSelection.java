/*
 * Turns an aggregated VAST ad into a `HouseVASTRenderPlan`, the data the player needs to show it.
 * `makeRenderPlan` first picks a playable media file, which is the only step that can fail. It
 * then runs the other selectors: skip offset, APC extension, landing URL, end card, click-through,
 * icon, PMP button plan, privacy URL and progress trackers. Their outputs feed into each other,
 * for example the landing URL is used by both the end-card and auto-install decisions. Most
 * selectors take the first fitting candidate and return null when nothing fits, rather than
 * failing.
 */
package jp.obnotia.sscore.housevast.selection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.obnotia.sscore.housevast.HouseVASTDurationOffset;
import jp.obnotia.sscore.housevast.HouseVASTError;
import jp.obnotia.sscore.housevast.HouseVASTResult;
import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregatedAd;
import jp.obnotia.sscore.housevast.aggregate.HouseVASTTrackingEventType;
import jp.obnotia.sscore.housevast.aggregate.HouseVASTTrackingURL;
import jp.obnotia.sscore.vast.model.APCExtension;
import jp.obnotia.sscore.vast.model.CreativeExtension;
import jp.obnotia.sscore.vast.model.EndCard;
import jp.obnotia.sscore.vast.model.Icon;
import jp.obnotia.sscore.vast.model.IconClicks;
import jp.obnotia.sscore.vast.model.MediaFile;
import jp.obnotia.sscore.vast.model.StaticResource;
import jp.obnotia.sscore.vast.model.VastCompanion;
import jp.obnotia.sscore.vast.model.VastExtensionElement;
import jp.obnotia.sscore.vast.model.VerificationExtension;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class HouseVASTSelection {
   public static final HouseVASTSelection INSTANCE = new HouseVASTSelection();
   /**
    * Only these MIME types pass `selectMediaFile`; the match is exact and case-sensitive.
    */
   public static final Set<String> supportedMimeTypes = ArraysKt.toSet(new String[]{"video/mp4", "video/3gpp"});

   /**
    * Builds a labelled name: base "B" with adnw "N" gives "B(N)". A non-empty APC adnw wins over
    * the ad system; if both are null or empty, base is returned unchanged.
    */
   public final String adNetworkName(String base, HouseVASTAggregatedAd ad, APCExtension extension) {
      String adnw = extension != null ? extension.getAdnw() : null;
      if (adnw != null && adnw.length() != 0) {
         StringBuilder builder = new StringBuilder();
         builder.append(base);
         builder.append('(');
         builder.append(adnw);
         builder.append(')');
         return builder.toString();
      } else {
         String adSystem = ad.getAdSystem();
         if (adSystem != null && adSystem.length() != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(base);
            builder.append('(');
            builder.append(adSystem);
            builder.append(')');
            return builder.toString();
         } else {
            return base;
         }
      }
   }

   /**
    * When both a PMP plan and a click-through exist, auto-install is off. Otherwise it is on only
    * for a non-null landing URL that `HouseVASTLandingURL` does not treat as web content.
    */
   public final boolean autoInstallInitially(HouseVASTPMPPlan plan, String clickThrough, String landingURL) {
      if (plan != null && clickThrough != null) {
         return false;
      }

      return landingURL != null && !HouseVASTLandingURL.INSTANCE.isWebContent(landingURL);
   }

   public final boolean isPlayStoreLandingURL(String url) {
      return HouseVASTLandingURL.INSTANCE.isPlayStore(url);
   }

   public static boolean isValidUrl(String url) {
      if (url != null) {
         if (url.length() == 0) {
            return false;
         } else {
            try {
               new URL(url);
               return true;
            } catch (MalformedURLException e) {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   // Parses a decimal integer attribute, falling back to 0 when absent or invalid.
   public static final int vampInt(String value) {
      if (value != null) {
         Integer parsed = StringsKt.toIntOrNull(value, 10);
         if (parsed != null) {
            return parsed;
         }
      }

      return 0;
   }

   /**
    * Returns the media-file `Failure` unchanged when no file qualifies; otherwise it always
    * succeeds, with missing optional parts left null.
    */
   public final HouseVASTResult<HouseVASTRenderPlan> makeRenderPlan(HouseVASTAggregatedAd ad, HouseVASTSelectionContext context) {
      HouseVASTResult<MediaFile> mediaFileResult = this.selectMediaFile(ad, context.getSupport());
      if (mediaFileResult instanceof HouseVASTResult.Success) {
         MediaFile mediaFile = (MediaFile)((HouseVASTResult.Success)mediaFileResult).getValue();
         String duration = ad.getDuration();
         // A duration that is unparsable, absent or not in seconds becomes 0.0 rather than causing
         // a failure.
         HouseVASTDurationOffset durationOffset = HouseVASTDurationOffset.Companion.parse(duration);
         HouseVASTDurationOffset.Seconds parsedDuration;
         if (durationOffset instanceof HouseVASTDurationOffset.Seconds) {
            parsedDuration = (HouseVASTDurationOffset.Seconds)durationOffset;
         } else {
            parsedDuration = null;
         }

         double resolvedDurationSeconds;
         if (parsedDuration != null) {
            resolvedDurationSeconds = parsedDuration.getValue();
         } else {
            resolvedDurationSeconds = 0.0D;
         }

         HouseVASTDurationOffset skipOffset = this.skipOffset(ad);
         APCExtension apc = this.selectApcExtension(ad);
         // The landing URL is chosen before the end card and auto-install steps because both read
         // it.
         String landingURL = this.selectLandingURL(apc, context.getActualLandingURL());
         HouseVASTSelectedEndCard endCard = this.selectEndCard(ad, apc, landingURL);
         String clickThrough = this.selectClickThrough(ad);
         Icon icon = this.selectIcon(ad);
         HouseVASTPMPPlan pmp = this.pmpPlan(ad.getPmpExtension());
         String optOutURL = this.privacyURL(icon, context.getOptOutFallbackURL());
         List<HouseVASTProgressTracking> progressTrackings = this.progressTrackings(ad);
         String convertedLandingURL;
         if (landingURL != null) {
            // The raw landing URL goes to the end-card and auto-install logic, while the playback
            // plan gets the converted form.
            convertedLandingURL = HouseVASTLandingURL.INSTANCE.convert(landingURL);
         } else {
            convertedLandingURL = null;
         }

         boolean hasPmp = pmp != null;
         boolean autoInstall = this.autoInstallInitially(pmp, clickThrough, landingURL);
         HouseVASTPlaybackPlan playback = new HouseVASTPlaybackPlan(progressTrackings, skipOffset, false, clickThrough, optOutURL, convertedLandingURL, hasPmp, autoInstall);
         boolean allowsSkip = context.getSpec().getAllowsSkip();
         HouseVASTEndCardSource.Image endCardImage = endCard.getImage();
         String endCardWebViewURL = endCard.getWebViewURL();
         boolean isPlayStoreLP = this.isPlayStoreLandingURL(landingURL);
         String linkText = ad.getLinkText();
         // Empty link text and empty icon program are both normalised to null, so consumers only
         // need a null check.
         if (linkText == null || linkText.length() == 0) {
            linkText = null;
         }

         String program;
         if (icon == null || (program = icon.getProgram()) == null || program.length() == 0) {
            program = null;
         }

         IconClicks iconClicks;
         Iterable clickTrackings;
         if (icon != null && (iconClicks = icon.getIconClicks()) != null) {
            clickTrackings = iconClicks.getClickTrackings();
         } else {
            clickTrackings = null;
         }

         // Icon click trackers default to an empty list, and blank entries are dropped, so
         // `iconClicksList` is never null.
         Iterable trackingSource = clickTrackings == null ? CollectionsKt.emptyList() : clickTrackings;
         ArrayList iconClicksList = new ArrayList();

         for (Object tracking : trackingSource) {
            if (!StringsKt.isBlank((String)tracking)) {
               iconClicksList.add(tracking);
            }
         }

         HouseVASTAdReportValues adReport = context.getAdReport();
         String networkName = this.adNetworkName(context.getAdNetworkNameBase(), ad, apc);
         List<VerificationExtension> verifications = ad.getVerifications();
         HouseVASTRenderPlan renderPlan = new HouseVASTRenderPlan(ad, mediaFile, resolvedDurationSeconds, skipOffset, allowsSkip, endCardImage, endCardWebViewURL, landingURL, isPlayStoreLP, clickThrough, linkText, program, pmp, icon, iconClicksList, optOutURL, adReport, networkName, playback, verifications);
         return new HouseVASTResult.Success<>(renderPlan);
      }

      if (mediaFileResult instanceof HouseVASTResult.Failure) {
         // The failure carries no render-plan value, so the cast only changes its generic type.
         return (HouseVASTResult<HouseVASTRenderPlan>)(HouseVASTResult)mediaFileResult;
      }

      // Reached only if `HouseVASTResult` has a subtype other than `Success` or `Failure`.
      throw new NoWhenBranchMatchedException();
   }

   /**
    * Needs a non-empty "CtaButtonText" element; without one no PMP button plan exists and null is
    * returned. Only the first element with each name is read.
    */
   public final HouseVASTPMPPlan pmpPlan(CreativeExtension extension) {
      if (extension == null) {
         return null;
      }

      Iterator<VastExtensionElement> elements = extension.getElements().iterator();
      VastExtensionElement buttonTextElement = null;
      while (elements.hasNext()) {
         VastExtensionElement element = elements.next();
         if (Objects.equals(element.getName(), "CtaButtonText")) {
            buttonTextElement = element;
            break;
         }
      }

      String buttonText;
      if (buttonTextElement != null) {
         buttonText = buttonTextElement.getText();
      } else {
         buttonText = null;
      }

      if (buttonText == null || buttonText.length() == 0) {
         return null;
      }

      Iterator<VastExtensionElement> extraElements = extension.getElements().iterator();
      VastExtensionElement extraElement = null;
      while (extraElements.hasNext()) {
         VastExtensionElement element = extraElements.next();
         if (Objects.equals(element.getName(), "CtaButtonTextExtra")) {
            extraElement = element;
            break;
         }
      }

      String extraText;
      // The optional extra text is also normalised to null when missing or empty.
      if (extraElement == null || (extraText = extraElement.getText()) == null || extraText.length() == 0) {
         extraText = null;
      }

      // Button size must be within 1..5, otherwise 2 is used.
      int size = 2;
      String hSize = extension.getHSize();
      if (hSize != null) {
         Integer parsedSize = StringsKt.toIntOrNull(hSize, 10);
         if (parsedSize != null) {
            int value = parsedSize.intValue();
            if (1 <= value && value < 6) {
               size = value;
            }
         }
      }

      String onPlaying = extension.getOnPlaying();
      boolean showOnPlaying;
      // A missing or empty onPlaying defaults to true; any other value is true only when it equals
      // "true" ignoring case, so "yes" gives false.
      if (onPlaying != null && onPlaying.length() != 0) {
         showOnPlaying = onPlaying.equalsIgnoreCase("true");
      } else {
         showOnPlaying = true;
      }

      return new HouseVASTPMPPlan(buttonText, extraText, size, showOnPlaying);
   }

   /**
    * Uses the icon's click-through only when it starts with "http", which also covers "https".
    * Otherwise it returns the fallback, which may itself be null.
    */
   public final String privacyURL(Icon icon, String fallbackURL) {
      String clickThrough;
      if (icon != null) {
         IconClicks iconClicks = icon.getIconClicks();
         if (iconClicks != null) {
            clickThrough = iconClicks.getClickThrough();
         } else {
            clickThrough = null;
         }
      } else {
         clickThrough = null;
      }

      if (clickThrough != null && clickThrough.startsWith("http")) {
         return clickThrough;
      } else {
         return fallbackURL;
      }
   }

   /**
    * Groups PROGRESS trackers by parsed offset. Two trackers whose offsets parse to equal keys
    * become one entry with both URLs. The `LinkedHashMap` keeps offsets in the order they were
    * first seen.
    */
   public final List<HouseVASTProgressTracking> progressTrackings(HouseVASTAggregatedAd ad) {
      LinkedHashMap tracks = new LinkedHashMap();
      Iterable trackings = ad.getTrackings();
      ArrayList progressURLs = new ArrayList();
      Iterator iterator = trackings.iterator();

      while(iterator.hasNext()) {
         Object tracking = iterator.next();
         if (((HouseVASTTrackingURL)tracking).getEvent() == HouseVASTTrackingEventType.PROGRESS) {
            progressURLs.add(tracking);
         }
      }

      Iterator progressIterator = progressURLs.iterator();

      while(progressIterator.hasNext()) {
         HouseVASTTrackingURL trackingURL = (HouseVASTTrackingURL)progressIterator.next();
         HouseVASTDurationOffset offset = HouseVASTDurationOffset.Companion.parse(trackingURL.getOffset());
         // Trackers whose offset does not parse are silently dropped.
         if (offset != null) {
            Object urls = tracks.get(offset);
            if (urls == null) {
               urls = new ArrayList();
               tracks.put(offset, urls);
            }

            ((List)urls).add(trackingURL.getUrl());
         }
      }

      ArrayList<HouseVASTProgressTracking> result = new ArrayList<>(tracks.size());
      Iterator entries = tracks.entrySet().iterator();

      while(entries.hasNext()) {
         Map.Entry entry = (Map.Entry)entries.next();
         HouseVASTDurationOffset key = (HouseVASTDurationOffset)entry.getKey();
         List urls = (List)entry.getValue();
         result.add(new HouseVASTProgressTracking(key, urls));
      }

      return result;
   }

   /**
    * Only the first APC extension is used; it is null when the ad has none.
    */
   public final APCExtension selectApcExtension(HouseVASTAggregatedAd ad) {
      return CollectionsKt.firstOrNull(ad.getApcExtensions());
   }

   /**
    * Only the first companion and the first click-through are considered. A companion URL that
    * fails `isValidUrl` falls through to the ad's click-through, and null is returned if neither
    * is valid.
    */
   public final String selectClickThrough(HouseVASTAggregatedAd ad) {
      VastCompanion companion = CollectionsKt.firstOrNull(ad.getCompanions());
      String companionClickThrough;
      if (companion != null) {
         companionClickThrough = companion.getCompanionClickThrough();
      } else {
         companionClickThrough = null;
      }

      if (isValidUrl(companionClickThrough)) {
         return companionClickThrough;
      }

      String firstClickThrough = CollectionsKt.firstOrNull(ad.getClickThroughs());
      if (firstClickThrough != null && isValidUrl(firstClickThrough)) {
         return firstClickThrough;
      }

      return null;
   }

   /**
    * The end-card image and the web-view URL are chosen independently, so both may be set.
    */
   public final HouseVASTSelectedEndCard selectEndCard(HouseVASTAggregatedAd ad, APCExtension extension, String landingURL) {
      VastCompanion companion = CollectionsKt.firstOrNull(ad.getCompanions());
      String webViewURL = null;
      StaticResource staticResource;
      if (companion != null) {
         staticResource = companion.getStaticResource();
         if (staticResource != null) {
            String creativeType = staticResource.getCreativeType();
            // The creative type is compared in lower case with `Locale.ROOT`, so "Image/PNG"
            // qualifies; a non-image type or an empty URL discards the static resource.
            String lowerType = creativeType.toLowerCase(Locale.ROOT);
            if (!lowerType.startsWith("image") || staticResource.getUrl().length() <= 0) {
               staticResource = null;
            }
         }
      } else {
         staticResource = null;
      }

      HouseVASTEndCardSource.Image image;
      if (staticResource != null) {
         image = new HouseVASTEndCardSource.Image(staticResource.getUrl(), null, null);
      } else {
         List<EndCard> endCards;
         EndCard endCard;
         // Second choice for the image: the first APC end card with a non-empty URL, which keeps
         // its declared width and height.
         if (extension == null || (endCards = extension.getEndCards()) == null
               || (endCard = CollectionsKt.firstOrNull(endCards)) == null || endCard.getUrl().length() <= 0) {
            endCard = null;
         }

         if (endCard != null) {
            image = new HouseVASTEndCardSource.Image(endCard.getUrl(), endCard.getWidth(), endCard.getHeight());
         } else {
            // Last choice is the ad's end-card fallback; with no usable source the image is null.
            EndCard fallback = ad.getEndCardFallback();
            if (fallback != null && fallback.getUrl().length() > 0) {
               image = new HouseVASTEndCardSource.Image(fallback.getUrl(), fallback.getWidth(), fallback.getHeight());
            } else {
               image = null;
            }
         }
      }

      // A web-content landing URL is converted for the end-card web view, whatever image was
      // chosen.
      if (landingURL != null && HouseVASTLandingURL.INSTANCE.isWebContent(landingURL)) {
         webViewURL = HouseVASTLandingURL.INSTANCE.convert(landingURL);
      }

      return new HouseVASTSelectedEndCard(image, webViewURL);
   }

   /**
    * Prefers the first root icon whose apiFramework is exactly "adg". Otherwise it takes the first
    * of the closest icons, or null if there are none.
    */
   public final Icon selectIcon(HouseVASTAggregatedAd ad) {
      Iterator<Icon> iterator = ad.getRootIcons().iterator();
      Icon icon = null;

      while(iterator.hasNext()) {
         Icon candidate = iterator.next();
         if (Objects.equals(candidate.getApiFramework(), "adg")) {
            icon = candidate;
            break;
         }
      }

      if (icon == null) {
         icon = CollectionsKt.firstOrNull(ad.getClosestIcons());
      }

      return icon;
   }

   public final String selectLandingURL(APCExtension extension, String actualLandingURL) {
      String lpUrl;
      if (extension != null) {
         lpUrl = extension.getLpUrl();
      } else {
         lpUrl = null;
      }

      // A URL counts as usable when `schemeTypeOf` recognises it. The APC lpUrl wins, then the
      // actual landing URL, otherwise null.
      if (HouseVASTLandingURL.INSTANCE.schemeTypeOf(lpUrl) != null) {
         return lpUrl;
      } else if (actualLandingURL != null && HouseVASTLandingURL.INSTANCE.schemeTypeOf(actualLandingURL) != null) {
         return actualLandingURL;
      } else {
         return null;
      }
   }

   /**
    * Keeps files with a valid URL, a listed MIME type, positive width and height, and approval
    * from `support`. The largest area wins; for example 1280x720 (921600) beats 640x360 (230400).
    * `sortedWith` is stable, so files of equal area keep their original order. With no candidates
    * the result is `MediaFileNotFound`.
    */
   public final HouseVASTResult<MediaFile> selectMediaFile(HouseVASTAggregatedAd ad, HouseVASTMediaSupport support) {
      Iterable mediaFiles = ad.getMediaFiles();
      ArrayList candidates = new ArrayList();
      Iterator iterator = mediaFiles.iterator();

      while(iterator.hasNext()) {
         Object element = iterator.next();
         MediaFile mediaFile = (MediaFile)element;
         if (INSTANCE.isValidUrl(mediaFile.getUrl()) && supportedMimeTypes.contains(mediaFile.getType())) {
            int width = 0;
            String widthText = mediaFile.getWidth();
            if (widthText != null) {
               Integer parsedWidth = StringsKt.toIntOrNull(widthText, 10);
               if (parsedWidth != null) {
                  width = parsedWidth;
               }
            }

            if (width > 0) {
               int height = 0;
               String heightText = mediaFile.getHeight();
               if (heightText != null) {
                  Integer parsedHeight = StringsKt.toIntOrNull(heightText, 10);
                  if (parsedHeight != null) {
                     height = parsedHeight;
                  }
               }

               // `support` is asked only after the cheaper attribute checks pass, which avoids
               // codec queries for files that would be rejected anyway.
               if (height > 0 && support.isSupported(mediaFile)) {
                  candidates.add(element);
               }
            }
         }
      }

      // The largest picture comes first.
      List<MediaFile> sorted = CollectionsKt.sortedWith(candidates, Comparator.<MediaFile>comparingInt(file -> -(vampInt(file.getWidth()) * vampInt(file.getHeight()))));
      if (sorted.size() > 1) {
         return new HouseVASTResult.Success<>(sorted.get(0));
      } else {
         return sorted.size() == 1 ? (HouseVASTResult)(new HouseVASTResult.Success<>(sorted.get(0))) : (HouseVASTResult)(new HouseVASTResult.Failure(new HouseVASTError.MediaFileNotFound()));
      }
   }

   /**
    * Returns an offset in seconds, or null when there is no usable skip point.
    */
   public final HouseVASTDurationOffset skipOffset(HouseVASTAggregatedAd ad) {
      HouseVASTDurationOffset offset = HouseVASTDurationOffset.Companion.parse(ad.getSkipOffset());
      if (offset == null) {
         return null;
      } else {
         double skipSeconds;
         if (offset instanceof HouseVASTDurationOffset.Seconds) {
            skipSeconds = ((HouseVASTDurationOffset.Seconds)offset).getValue();
         } else {
            if (!(offset instanceof HouseVASTDurationOffset.Percent)) {
               throw new NoWhenBranchMatchedException();
            }

            // A percent offset can only be resolved against a positive duration in seconds;
            // without one, skipping is disabled by returning null.
            HouseVASTDurationOffset durationOffset = HouseVASTDurationOffset.Companion.parse(ad.getDuration());
            HouseVASTDurationOffset.Seconds duration;
            if (durationOffset instanceof HouseVASTDurationOffset.Seconds) {
               duration = (HouseVASTDurationOffset.Seconds)durationOffset;
            } else {
               duration = null;
            }

            double durationSeconds;
            if (duration != null) {
               durationSeconds = duration.getValue();
            } else {
               durationSeconds = 0.0D;
            }

            if (durationSeconds <= 0.0D) {
               return null;
            }

            skipSeconds = ((HouseVASTDurationOffset.Percent)offset).seconds(durationSeconds);
         }

         // Skip points of 1 second or less are dropped. For example, an offset resolving to 0.5 s
         // gives null, while 5 s gives `Seconds(5.0)`.
         return skipSeconds <= 1.0D ? null : new HouseVASTDurationOffset.Seconds(skipSeconds);
      }
   }
}
