/*
 * Binds the views of the actionbar_custom_item_main_activity layout to typed fields, so callers
 * reach them without repeated lookups. Either inflate overload creates the view tree and hands it
 * to bind. bind can also be called directly on a tree inflated elsewhere; it finds five required
 * children by id and builds the holder through the private constructor. A holder exists only when
 * every required child was found with the expected type, so its fields are never null. The root of
 * the tree must be a LinearLayout.
 */
package com.fennoria.main.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.main.R;

public final class ActionbarCustomItemMainActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner accountsSpinner;

  @NonNull
  public final TextView alternativeTitle;

  @NonNull
  public final ImageButton instanceAnnounceImageButton;

  @NonNull
  public final ProgressBar progressbar;

  @NonNull
  public final TextView unreadCount;

  /**
   * Private so that bind is the only way to create an instance, which keeps the non-null guarantee
   * on every field.
   */
  private ActionbarCustomItemMainActivityBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner accountsSpinner, @NonNull TextView alternativeTitle,
      @NonNull ImageButton instanceAnnounceImageButton, @NonNull ProgressBar progressbar,
      @NonNull TextView unreadCount) {
    this.rootView = rootView;
    this.accountsSpinner = accountsSpinner;
    this.alternativeTitle = alternativeTitle;
    this.instanceAnnounceImageButton = instanceAnnounceImageButton;
    this.progressbar = progressbar;
    this.unreadCount = unreadCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionbarCustomItemMainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionbarCustomItemMainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when not attaching so the inflater can build layout params for the
    // root from it; attaching is done below by addView, never by the inflater.
    View root = inflater.inflate(R.layout.actionbar_custom_item_main_activity, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionbarCustomItemMainActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any null lookup breaks out of this block with id still holding the failing view's id; only a
    // complete set of views reaches the return.
    missingId: {
      id = R.id.accounts_spinner;
      Spinner accountsSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (accountsSpinner == null) {
        break missingId;
      }

      id = R.id.alternativeTitle;
      TextView alternativeTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (alternativeTitle == null) {
        break missingId;
      }

      id = R.id.instance_announce_image_button;
      ImageButton instanceAnnounceImageButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (instanceAnnounceImageButton == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      id = R.id.unreadCount;
      TextView unreadCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (unreadCount == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root given to bind is not a LinearLayout.
      return new ActionbarCustomItemMainActivityBinding((LinearLayout) rootView, accountsSpinner,
          alternativeTitle, instanceAnnounceImageButton, progressbar, unreadCount);
    }
    // getResourceName turns the numeric id into its full resource name for the message, so the
    // first missing view in lookup order is reported readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
