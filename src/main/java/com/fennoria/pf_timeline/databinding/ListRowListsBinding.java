/*
 * Binds the list_row_lists row layout. Its FrameLayout root holds image views, two
 * MyClickableTextView texts, a name text, several plain View spacers and dividers, and an inner
 * ConstraintLayout. inflate creates the row and passes it to bind, which looks up eleven children
 * by id and uses the root itself as the twelfth field, listRowRoot. Any absent child stops bind
 * with a NullPointerException naming the first missing id in lookup order. Otherwise the private
 * constructor stores all references, so none of them is null.
 */
package com.fennoria.pf_timeline.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fennoria.core.ui.MyClickableTextView;
import com.fennoria.pf_timeline.R;

public final class ListRowListsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView addToTabImageView;

  @NonNull
  public final MyClickableTextView bodyText;

  /**
   * Plain View fields accept any widget class on their ids, so no cast can fail for them.
   */
  @NonNull
  public final View dummySpacer;

  @NonNull
  public final View leftColorLabelIndicator;

  /**
   * Same object as getRoot(); it is never looked up by id, so the root's own id is not checked.
   */
  @NonNull
  public final FrameLayout listRowRoot;

  @NonNull
  public final MyClickableTextView memberCountLineText;

  @NonNull
  public final View myListDivider;

  @NonNull
  public final TextView nameLineText;

  @NonNull
  public final View statusAreaLeftBottomSpace;

  @NonNull
  public final View statusAreaLeftTopSpace;

  @NonNull
  public final ImageView thumbImage;

  @NonNull
  public final ConstraintLayout virtualRow;

  /**
   * Private and called only from bind, where rootView and listRowRoot receive the same reference.
   */
  private ListRowListsBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView addToTabImageView, @NonNull MyClickableTextView bodyText,
      @NonNull View dummySpacer, @NonNull View leftColorLabelIndicator,
      @NonNull FrameLayout listRowRoot, @NonNull MyClickableTextView memberCountLineText,
      @NonNull View myListDivider, @NonNull TextView nameLineText,
      @NonNull View statusAreaLeftBottomSpace, @NonNull View statusAreaLeftTopSpace,
      @NonNull ImageView thumbImage, @NonNull ConstraintLayout virtualRow) {
    this.rootView = rootView;
    this.addToTabImageView = addToTabImageView;
    this.bodyText = bodyText;
    this.dummySpacer = dummySpacer;
    this.leftColorLabelIndicator = leftColorLabelIndicator;
    this.listRowRoot = listRowRoot;
    this.memberCountLineText = memberCountLineText;
    this.myListDivider = myListDivider;
    this.nameLineText = nameLineText;
    this.statusAreaLeftBottomSpace = statusAreaLeftBottomSpace;
    this.statusAreaLeftTopSpace = statusAreaLeftTopSpace;
    this.thumbImage = thumbImage;
    this.virtualRow = virtualRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListRowListsBinding inflate(@NonNull LayoutInflater inflater) {
    // The row comes back detached, with no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListRowListsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false; when a parent is given, the inflater still uses it to build the row's
    // layout params.
    View root = inflater.inflate(R.layout.list_row_lists, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or addView throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListRowListsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.add_to_tab_image_view;
      ImageView addToTabImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (addToTabImageView == null) {
        break missingId;
      }

      id = R.id.body_text;
      MyClickableTextView bodyText = (MyClickableTextView) ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.dummy_spacer;
      View dummySpacer = ViewBindings.findChildViewById(rootView, id);
      if (dummySpacer == null) {
        break missingId;
      }

      id = R.id.left_color_label_indicator;
      View leftColorLabelIndicator = ViewBindings.findChildViewById(rootView, id);
      if (leftColorLabelIndicator == null) {
        break missingId;
      }

      // The cast happens mid-sequence: a non-FrameLayout root throws ClassCastException here,
      // after four lookups have succeeded and before any later missing view can be reported.
      FrameLayout listRowRoot = (FrameLayout) rootView;

      id = R.id.member_count_line_text;
      MyClickableTextView memberCountLineText = (MyClickableTextView) ViewBindings.findChildViewById(rootView, id);
      if (memberCountLineText == null) {
        break missingId;
      }

      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.name_line_text;
      TextView nameLineText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nameLineText == null) {
        break missingId;
      }

      id = R.id.status_area_left_bottom_space;
      View statusAreaLeftBottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (statusAreaLeftBottomSpace == null) {
        break missingId;
      }

      id = R.id.status_area_left_top_space;
      View statusAreaLeftTopSpace = ViewBindings.findChildViewById(rootView, id);
      if (statusAreaLeftTopSpace == null) {
        break missingId;
      }

      id = R.id.thumb_image;
      ImageView thumbImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (thumbImage == null) {
        break missingId;
      }

      id = R.id.virtual_row;
      ConstraintLayout virtualRow = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (virtualRow == null) {
        break missingId;
      }

      // Casts rootView again, giving the same instance already held in listRowRoot.
      return new ListRowListsBinding((FrameLayout) rootView, addToTabImageView, bodyText,
          dummySpacer, leftColorLabelIndicator, listRowRoot, memberCountLineText, myListDivider,
          nameLineText, statusAreaLeftBottomSpace, statusAreaLeftTopSpace, thumbImage, virtualRow);
    }
    // id holds the last id assigned; the listRowRoot step assigns none, so a break always refers
    // to a real lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
