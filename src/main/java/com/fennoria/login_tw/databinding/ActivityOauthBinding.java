/*
 * Binds the login screen's layout to typed fields. inflate builds the views from the layout
 * resource, and bind finds each required child by id, so a returned binding has all four fields
 * non-null. A missing child makes bind throw with the absent resource's name, so the layout and
 * these fields must change together.
 */
package com.fennoria.login_tw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.R;

/**
 * Wraps the login screen's layout: the PIN caption, field and OK button, and the close button.
 */
public final class ActivityOauthBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextView pinCaption;

  @NonNull
  public final EditText pinEdit;

  private ActivityOauthBinding(@NonNull LinearLayout rootView, @NonNull Button closeButton,
      @NonNull Button okButton, @NonNull TextView pinCaption, @NonNull EditText pinEdit) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.okButton = okButton;
    this.pinCaption = pinCaption;
    this.pinEdit = pinEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOauthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOauthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root itself afterwards, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_oauth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOauthBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup break out while id still holds the id it was
    // seeking. The code after the block turns that id into a resource name for the error.
    missingId: {
      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }
      id = R.id.okButton;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }
      id = R.id.pinCaption;
      TextView pinCaption = ViewBindings.findChildViewById(rootView, id);
      if (pinCaption == null) {
        break missingId;
      }
      id = R.id.pinEdit;
      EditText pinEdit = ViewBindings.findChildViewById(rootView, id);
      if (pinEdit == null) {
        break missingId;
      }
      // The cast expects the layout's root to be a LinearLayout; another root type fails with a
      // ClassCastException.
      return new ActivityOauthBinding((LinearLayout) rootView, closeButton, okButton, pinCaption,
          pinEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
