/*
 * Gives typed access to the eighteen required children of the fragment_timeline layout. These are
 * a swipe-refresh container, a custom MyRecyclerView with a vertical fast scroller, opened and
 * closed search areas with their edit field and buttons, and several image buttons. inflate
 * creates the tree from the layout, optionally adds it to the parent, and passes it to bind. bind
 * looks up the children one by one in a fixed order and stops at the first absent one, throwing a
 * NullPointerException that carries that view's resource name. Only when all eighteen are found
 * does it call the private constructor, so every public field of a returned holder refers to a
 * view found under getRoot().
 */
package com.fennoria.pf_timeline.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fennoria.pf_timeline.R;
import com.fennoria.pf_timeline.ui.MyRecyclerView;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public final class FragmentTimelineBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton doubleQuoteButton;

  @NonNull
  public final VerticalRecyclerViewFastScroller fastScroller;

  @NonNull
  public final ImageButton floatingCommandButton;

  @NonNull
  public final ImageButton hashtagButton;

  /**
   * Typed as the app's MyRecyclerView; the layout must declare that class for id list, or bind
   * fails its cast with ClassCastException.
   */
  @NonNull
  public final MyRecyclerView list;

  @NonNull
  public final ImageButton maximizeSearchAreaButton;

  @NonNull
  public final ImageButton minimizeSearchAreaButton;

  @NonNull
  public final SwipeRefreshLayout refresh;

  /**
   * Both search areas are required together, so the layout must contain the opened and the closed
   * form at once.
   */
  @NonNull
  public final RelativeLayout searchAreaClosed;

  @NonNull
  public final RelativeLayout searchAreaOpened;

  @NonNull
  public final AppCompatButton searchButton;

  @NonNull
  public final ImageButton searchClearButton;

  @NonNull
  public final AppCompatButton searchConfigButton;

  @NonNull
  public final AppCompatEditText searchEdit;

  @NonNull
  public final AppCompatButton searchSaveDeleteButton;

  @NonNull
  public final AppCompatButton searchSaveToTabButton;

  @NonNull
  public final AppCompatButton searchSaveToTabButtonOnClosed;

  @NonNull
  public final ImageButton userMenuButton;

  /**
   * Private and reached only from bind after all eighteen lookups succeed, so no argument is null.
   */
  private FragmentTimelineBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton doubleQuoteButton,
      @NonNull VerticalRecyclerViewFastScroller fastScroller,
      @NonNull ImageButton floatingCommandButton, @NonNull ImageButton hashtagButton,
      @NonNull MyRecyclerView list, @NonNull ImageButton maximizeSearchAreaButton,
      @NonNull ImageButton minimizeSearchAreaButton, @NonNull SwipeRefreshLayout refresh,
      @NonNull RelativeLayout searchAreaClosed, @NonNull RelativeLayout searchAreaOpened,
      @NonNull AppCompatButton searchButton, @NonNull ImageButton searchClearButton,
      @NonNull AppCompatButton searchConfigButton, @NonNull AppCompatEditText searchEdit,
      @NonNull AppCompatButton searchSaveDeleteButton,
      @NonNull AppCompatButton searchSaveToTabButton,
      @NonNull AppCompatButton searchSaveToTabButtonOnClosed,
      @NonNull ImageButton userMenuButton) {
    this.rootView = rootView;
    this.doubleQuoteButton = doubleQuoteButton;
    this.fastScroller = fastScroller;
    this.floatingCommandButton = floatingCommandButton;
    this.hashtagButton = hashtagButton;
    this.list = list;
    this.maximizeSearchAreaButton = maximizeSearchAreaButton;
    this.minimizeSearchAreaButton = minimizeSearchAreaButton;
    this.refresh = refresh;
    this.searchAreaClosed = searchAreaClosed;
    this.searchAreaOpened = searchAreaOpened;
    this.searchButton = searchButton;
    this.searchClearButton = searchClearButton;
    this.searchConfigButton = searchConfigButton;
    this.searchEdit = searchEdit;
    this.searchSaveDeleteButton = searchSaveDeleteButton;
    this.searchSaveToTabButton = searchSaveToTabButton;
    this.searchSaveToTabButtonOnClosed = searchSaveToTabButtonOnClosed;
    this.userMenuButton = userMenuButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, a given parent is used only to build layout params for the
    // root.
    View root = inflater.inflate(R.layout.fragment_timeline, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimelineBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Breaking out skips the return, so control falls to the error path with id set to the lookup
    // that just failed.
    missingId: {
      id = R.id.doubleQuoteButton;
      ImageButton doubleQuoteButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (doubleQuoteButton == null) {
        break missingId;
      }

      // The fast scroller is a library class; a view of any other class on this id fails the cast
      // with ClassCastException.
      id = R.id.fast_scroller;
      VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) ViewBindings.findChildViewById(rootView, id);
      if (fastScroller == null) {
        break missingId;
      }

      id = R.id.floating_command_button;
      ImageButton floatingCommandButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (floatingCommandButton == null) {
        break missingId;
      }

      id = R.id.hashtag_button;
      ImageButton hashtagButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (hashtagButton == null) {
        break missingId;
      }

      // The lookup searches under rootView only, so a view with the same id elsewhere in the
      // window is not picked up.
      id = R.id.list;
      MyRecyclerView list = (MyRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.maximize_search_area_button;
      ImageButton maximizeSearchAreaButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (maximizeSearchAreaButton == null) {
        break missingId;
      }

      id = R.id.minimize_search_area_button;
      ImageButton minimizeSearchAreaButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (minimizeSearchAreaButton == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.search_area_closed;
      RelativeLayout searchAreaClosed = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (searchAreaClosed == null) {
        break missingId;
      }

      id = R.id.search_area_opened;
      RelativeLayout searchAreaOpened = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (searchAreaOpened == null) {
        break missingId;
      }

      id = R.id.search_button;
      AppCompatButton searchButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.search_clear_button;
      ImageButton searchClearButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (searchClearButton == null) {
        break missingId;
      }

      id = R.id.search_config_button;
      AppCompatButton searchConfigButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (searchConfigButton == null) {
        break missingId;
      }

      id = R.id.search_edit;
      AppCompatEditText searchEdit = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
      if (searchEdit == null) {
        break missingId;
      }

      id = R.id.search_save_delete_button;
      AppCompatButton searchSaveDeleteButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (searchSaveDeleteButton == null) {
        break missingId;
      }

      id = R.id.search_save_to_tab_button;
      AppCompatButton searchSaveToTabButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (searchSaveToTabButton == null) {
        break missingId;
      }

      id = R.id.search_save_to_tab_button_on_closed;
      AppCompatButton searchSaveToTabButtonOnClosed = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (searchSaveToTabButtonOnClosed == null) {
        break missingId;
      }

      id = R.id.user_menu_button;
      ImageButton userMenuButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (userMenuButton == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameters. With seven ImageButton and five
      // AppCompatButton arguments, a swap would still compile but would bind the wrong views.
      return new FragmentTimelineBinding((RelativeLayout) rootView, doubleQuoteButton, fastScroller,
          floatingCommandButton, hashtagButton, list, maximizeSearchAreaButton,
          minimizeSearchAreaButton, refresh, searchAreaClosed, searchAreaOpened, searchButton,
          searchClearButton, searchConfigButton, searchEdit, searchSaveDeleteButton,
          searchSaveToTabButton, searchSaveToTabButtonOnClosed, userMenuButton);
    }
    // For example, if search_edit is missing, the thirteen earlier lookups succeed, id is
    // R.id.search_edit at the break, and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
