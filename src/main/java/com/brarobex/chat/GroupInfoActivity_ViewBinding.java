/*
 * Binds the group-info screen's views to the fields of a GroupInfoActivity and later releases
 * them. The constructor looks up seven required views under a root view and assigns each one to a
 * field of the activity. unbind() sets those fields and the held target back to null.
 */
package com.brarobex.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.As7ab.R;
import com.views.CollapsingToolbarSubtitleHeader;

public class GroupInfoActivity_ViewBinding implements Unbinder {
  private GroupInfoActivity target;

  /**
   * Uses the window's decor view as the root, so the whole activity layout is searched for the
   * seven ids.
   */
  @UiThread
  public GroupInfoActivity_ViewBinding(GroupInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupInfoActivity_ViewBinding(GroupInfoActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception whose message names the field if an id is
    // absent or has another view type, so the layout must contain every id below.
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.editGroupNameButton = Utils.findRequiredViewAsType(source, R.id.editGroupName, "field 'editGroupNameButton'", ImageButton.class);
    target.editGroupNameToolbarButton = Utils.findRequiredViewAsType(source, R.id.editGroupNameToolbar, "field 'editGroupNameToolbarButton'", ImageButton.class);
    target.toolbarHeaderView = Utils.findRequiredViewAsType(source, R.id.toolbar_header_view, "field 'toolbarHeaderView'", CollapsingToolbarSubtitleHeader.class);
    target.floatHeaderView = Utils.findRequiredViewAsType(source, R.id.float_header_view, "field 'floatHeaderView'", CollapsingToolbarSubtitleHeader.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupInfoActivity target = this.target;
    // A second unbind() call finds the target already cleared and throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are nulled, so this binding no longer references the
    // activity after unbind.
    this.target = null;

    target.appBarLayout = null;
    target.collapsingToolbarLayout = null;
    target.toolbar = null;
    target.editGroupNameButton = null;
    target.editGroupNameToolbarButton = null;
    target.toolbarHeaderView = null;
    target.floatHeaderView = null;
  }
}
