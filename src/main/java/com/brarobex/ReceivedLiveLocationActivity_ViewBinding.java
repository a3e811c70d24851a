/*
 * ButterKnife view binding for the live-location activity. The constructor finds the map view and
 * three text views by id under the window's decor view, or under a given root, and assigns them to
 * the activity's @BindView fields. unbind sets those fields back to null and can be called only
 * once.
 */
package com.brarobex;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.As7ab.R;
import com.google.android.gms.maps.MapView;

public class ReceivedLiveLocationActivity_ViewBinding implements Unbinder
{
    private ReceivedLiveLocationActivity target;

    @UiThread
    public ReceivedLiveLocationActivity_ViewBinding(ReceivedLiveLocationActivity target)
    {
        // With no root given, lookups search the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ReceivedLiveLocationActivity_ViewBinding(ReceivedLiveLocationActivity target, View source)
    {
        this.target = target;

        // Fails with the quoted field name when the id is missing or the view has another type.
        target.mapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
        target.endDateTextView = Utils.findRequiredViewAsType(source, R.id.end_date_text_view, "field 'endDateTextView'", TextView.class);
        target.endedTextView = Utils.findRequiredViewAsType(source, R.id.ended_text_view, "field 'endedTextView'", TextView.class);
        target.lastUpdatedTextView = Utils.findRequiredViewAsType(source, R.id.last_updated_text_view, "field 'lastUpdatedTextView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind()
    {
        ReceivedLiveLocationActivity target = this.target;
        // A second unbind throws, because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mapView = null;
        target.endDateTextView = null;
        target.endedTextView = null;
        target.lastUpdatedTextView = null;
    }
}
