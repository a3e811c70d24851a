package com.brarobex.chatdrawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Drawer list of the chat: one row per DrawerItem, its name with its icon in front; a footer row
 * shows only its name.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        DrawerItem item = getItem(position);
        view.setText(item.getItemName());
        view.setCompoundDrawablesWithIntrinsicBounds(item.isFooter() ? 0 : item.getImgResID(), 0, 0, 0);
        return view;
    }
}
