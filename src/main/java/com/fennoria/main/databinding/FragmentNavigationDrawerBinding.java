/*
 * Maps the fragment_navigation_drawer layout onto typed public fields: a ConstraintLayout root
 * with profile images, name texts, a divider, a button, a support text and a tab list. inflate
 * builds the tree without letting the inflater attach it, optionally adds it to the parent, and
 * then calls bind. bind looks up nine required children in a fixed order and builds the holder
 * only if all of them are found. When a child is absent, bind reports the first missing id by
 * resource name through a NullPointerException; a child of another type fails its cast with
 * ClassCastException.
 */
package com.fennoria.main.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.main.R;

public final class FragmentNavigationDrawerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backgroundImageBackgroundOfProfile;

  @NonNull
  public final ImageView backgroundImageBelowProfile;

  @NonNull
  public final AppCompatButton pageConfigButton;

  /**
   * Typed as plain View, so any widget class may carry this id without failing a cast.
   */
  @NonNull
  public final View profileDivider;

  @NonNull
  public final ImageView profileIcon;

  @NonNull
  public final AppCompatTextView profileName;

  @NonNull
  public final AppCompatTextView profileScreenName;

  @NonNull
  public final TextView supportText;

  @NonNull
  public final RecyclerView tabListRecyclerView;

  /**
   * Only bind calls this, after checking all nine views, so no field can hold null.
   */
  private FragmentNavigationDrawerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backgroundImageBackgroundOfProfile,
      @NonNull ImageView backgroundImageBelowProfile, @NonNull AppCompatButton pageConfigButton,
      @NonNull View profileDivider, @NonNull ImageView profileIcon,
      @NonNull AppCompatTextView profileName, @NonNull AppCompatTextView profileScreenName,
      @NonNull TextView supportText, @NonNull RecyclerView tabListRecyclerView) {
    this.rootView = rootView;
    this.backgroundImageBackgroundOfProfile = backgroundImageBackgroundOfProfile;
    this.backgroundImageBelowProfile = backgroundImageBelowProfile;
    this.pageConfigButton = pageConfigButton;
    this.profileDivider = profileDivider;
    this.profileIcon = profileIcon;
    this.profileName = profileName;
    this.profileScreenName = profileScreenName;
    this.supportText = supportText;
    this.tabListRecyclerView = tabListRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNavigationDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Shared by both inflate overloads; the one-argument form passes a null parent and false.
   */
  @NonNull
  public static FragmentNavigationDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; the parent only supplies layout params, and attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.fragment_navigation_drawer, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNavigationDrawerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in field order. If both profileIcon and supportText are missing, id holds
    // profileIcon's id when the block is left, so only that view is reported.
    missingId: {
      id = R.id.background_image_background_of_profile;
      ImageView backgroundImageBackgroundOfProfile = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (backgroundImageBackgroundOfProfile == null) {
        break missingId;
      }

      id = R.id.background_image_below_profile;
      ImageView backgroundImageBelowProfile = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (backgroundImageBelowProfile == null) {
        break missingId;
      }

      id = R.id.page_config_button;
      AppCompatButton pageConfigButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (pageConfigButton == null) {
        break missingId;
      }

      id = R.id.profileDivider;
      // No cast here, matching the View-typed field.
      View profileDivider = ViewBindings.findChildViewById(rootView, id);
      if (profileDivider == null) {
        break missingId;
      }

      id = R.id.profileIcon;
      ImageView profileIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (profileIcon == null) {
        break missingId;
      }

      id = R.id.profileName;
      AppCompatTextView profileName = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profileScreenName;
      AppCompatTextView profileScreenName = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (profileScreenName == null) {
        break missingId;
      }

      id = R.id.supportText;
      TextView supportText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (supportText == null) {
        break missingId;
      }

      id = R.id.tab_list_recycler_view;
      RecyclerView tabListRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (tabListRecyclerView == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout; any other root type throws ClassCastException.
      return new FragmentNavigationDrawerBinding((ConstraintLayout) rootView,
          backgroundImageBackgroundOfProfile, backgroundImageBelowProfile, pageConfigButton,
          profileDivider, profileIcon, profileName, profileScreenName, supportText,
          tabListRecyclerView);
    }
    // Reached only through a break, with id naming the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
