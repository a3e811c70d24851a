/*
 * Binds the location-sharing screen's views to fields of its activity and later releases them, in
 * the Butter Knife pattern. The one-argument constructor searches the window's decor view. The
 * two-argument one looks up each view by id under the given root and casts it, and it fails if a
 * view is missing or has the wrong type. unbind may run only once: it nulls the stored target
 * first, so a second call throws, and then it clears every bound field.
 */
package com.brarobex;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.As7ab.R;
import com.google.android.gms.maps.MapView;

public class ShareLiveLocationActivity_ViewBinding implements Unbinder {
  private ShareLiveLocationActivity target;

  @UiThread
  public ShareLiveLocationActivity_ViewBinding(ShareLiveLocationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ShareLiveLocationActivity_ViewBinding(ShareLiveLocationActivity target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the id is not found under source.
    target.mapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
    target.sendBtn = Utils.findRequiredViewAsType(source, R.id.button_send_action, "field 'sendBtn'", ImageView.class);
    target.minusImage = Utils.findRequiredViewAsType(source, R.id.minus, "field 'minusImage'", ImageView.class);
    target.plusImage = Utils.findRequiredViewAsType(source, R.id.plus, "field 'plusImage'", ImageView.class);
    target.rdBtnIncrement = Utils.findRequiredViewAsType(source, R.id.rdBtnIncrement, "field 'rdBtnIncrement'", RadioButton.class);
    target.rdBtnAlways = Utils.findRequiredViewAsType(source, R.id.rdBtnAlways, "field 'rdBtnAlways'", RadioButton.class);
    target.commentEditText = Utils.findRequiredViewAsType(source, R.id.comment_edit_Text, "field 'commentEditText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareLiveLocationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapView = null;
    target.sendBtn = null;
    target.minusImage = null;
    target.plusImage = null;
    target.rdBtnIncrement = null;
    target.rdBtnAlways = null;
    target.commentEditText = null;
  }
}
